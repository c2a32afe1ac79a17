/*
 * Holds the result of one search: an identifier, the folder searched, a last-updated value and a
 * list of Item entries. Each Item records a found entry by id, type, size, path, name and
 * location. All values are filled through setters after construction, and the getters return the
 * stored references as they are.
 */
package com.vellevio.android.httplibrary.search;

import java.util.List;

public class FileSearchResult
{

    public static class Item
    {

        /**
         * With this constructor the defaults below stay in place, so an Item filled only in part
         * reports id -1, size -1, type 0 and null for any string that was never set.
         */
        public Item()
        {
        }

        private long id = -1;

        private int type = 0;

        private long size = -1;

        private String path = null;

        private String name = null;
        
        private String location = null;

        public void setLocation(String location)
        {
        	this.location = location;
        }
        public void setName(String name)
        {
        	this.name = name;
        }

        public void setType(int type)
        {
            this.type = type;
        }

        public void setId(long id)
        {
            this.id = id;
        }

        public void setPath(String path)
        {
            this.path = path;
        }

        /**
         * Sets all six fields at once, so none of the defaults apply.
         */
        public Item(long id, int type, long size, String path, String name, String location)
        {
            this.id = id;
            this.type = type;
            this.size = size;
            this.path = path;
            this.name = name;
            this.location = location;
        }

        public int getType()
        {
            return type;
        }

        public String getPath()
        {
            return path;
        }

        public long getId()
        {
            return id;
        }

        public void setSize(long size)
        {
            this.size = size;
        }

        public long getSize()
        {
            return size;
        }

        public String getName()
        {
        	return name;
        }

        public String getLocation()
        {
        	return location;
        }
    }

	public final static String STATE_RUNNING = "running";
	public final static String STATE_FINISHED = "finished";
	public final static String STATE_CANCEL = "cancel";

    private String searchId;

    private String folder;

    private long lastUpdated;

    private List<Item> items;

    public String getSearchId()
    {
        return searchId;
    }

    public String getFolder()
    {
        return folder;
    }

    public long getLastUpdated()
    {
        return lastUpdated;
    }

    public List<Item> getItems()
    {
        return items;
    }

	public void setSearchId(String guid) {
		this.searchId = guid;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	/**
	 * The caller's list is kept as the same object, so later changes to it show through getItems.
	 */
	public void setItems(List<FileSearchResult.Item> results) {
		this.items = results;
	}
	
	public void setLastUpdated(long last_updated) {
		this.lastUpdated = last_updated;
	}


}
