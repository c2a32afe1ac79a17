/*
 * Holds one poll response of a server-side file search: the search id, its status, a time value
 * and the items found. Each item carries an id, type, modified time, name, path and parent path.
 * The search requester fills it from response headers and a parsed JSON body, and uses the item
 * count to pick where the next poll starts.
 */
package com.vellevio.android.httplibrary.request.search;

import java.util.List;

public class FileSearchResult
{
	/**
	 * The requester tests status against the literal running, which is the same text as
	 * STATUS_RUNNING; any other value ends polling.
	 */
	public static final String STATUS_RUNNING = "running";
	public static final String STATUS_FINISHED = "finished";
	public static final String STATUS_CANCEL = "cancel";

	private String findId;
	private String status;
	/**
	 * Stays 0 when the response had no X-FindTime header.
	 */
	private long findTime;
	private List<Item> items;

	public FileSearchResult()
	{
	}

	public String getFindId()
	{
		return findId;
	}

	public String getStatus()
	{
		return status;
	}

	public long getFindTime()
	{
		return findTime;
	}

	public List<Item> getItems()
	{
		return items;
	}

	public void setFindId(String findId)
	{
		this.findId = findId;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public void setItems(List<Item> items)
	{
		this.items = items;
	}

	public void setFindTime(long findTime)
	{
		this.findTime = findTime;
	}

	public static class Item
	{
		/**
		 * The -1 and null defaults stay in place when the no-argument constructor is used and a
		 * setter is never called.
		 */
		private long id = -1;
		private int type = 0;
		private long modified = -1;
		private String name = null;
		private String path = null;
		private String parentPath = null;

		public Item()
		{
		}

		public void setType(int type)
		{
			this.type = type;
		}

		public void setId(long id)
		{
			this.id = id;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public int getType()
		{
			return this.type;
		}

		public String getName()
		{
			return this.name;
		}

		public long getId()
		{
			return this.id;
		}

		public void setModified(long modified)
		{
			this.modified = modified;
		}

		public long getModified()
		{
			return this.modified;
		}

		public String getPath()
		{
			return this.path;
		}

		public String getParentPath()
		{
			return this.parentPath;
		}

		public void setPath(String path)
		{
			this.path = path;
		}

		public void setParentPath(String parentPath)
		{
			this.parentPath = parentPath;
		}

		public Item(long id, int type, long modified, String name, String path, String parentPath)
		{
			this.id = id;
			this.type = type;
			this.modified = modified;
			this.name = name;
			this.path = path;
			this.parentPath = parentPath;
		}
	}
}
