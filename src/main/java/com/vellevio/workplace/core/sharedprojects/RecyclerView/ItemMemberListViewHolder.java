/*
 * Holds one member row's views and turns a tap on its remove area into an event carrying the row's
 * position. The position is not known here; it comes from the remove layout's tag, which is set
 * when the row is bound.
 */
package com.vellevio.workplace.core.sharedprojects.RecyclerView;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevio.workplace.core.R;

public class ItemMemberListViewHolder extends AbstractMemberListViewHolder
{
    /**
     * Event object telling the listener which list position was asked to be removed.
     */
    public class ItemMemberListViewHolderMemberRemoveClickEvent
    {
        int position;

        public ItemMemberListViewHolderMemberRemoveClickEvent(int position)
        {
            this.position = position;
        }

        public int getPosition()
        {
            return position;
        }
    }

    public TextView emailText;
    public TextView infoText;
    public ImageView symbolImage;
    public RelativeLayout columnLayout;
    public RelativeLayout removeLayout;

    public ItemMemberListViewHolder(View itemView, ViewHolderOnClickListener listener)
    {
        super(itemView, listener);

        emailText = (TextView) itemView.findViewById(R.id.tv_sp_member_list_item_member_email);
        infoText = (TextView) itemView.findViewById(R.id.tv_sp_member_list_item_member_info);
        symbolImage = (ImageView) itemView.findViewById(R.id.iv_member_symbol);
        columnLayout = (RelativeLayout) itemView.findViewById(R.id.rl_member_column);
        removeLayout = (RelativeLayout) itemView.findViewById(R.id.rl_sp_member_list_item_remove);

        removeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag must hold an Integer position before any tap, because it is unboxed here
                // and a missing tag fails.
                clickListener.onClick(new ItemMemberListViewHolderMemberRemoveClickEvent((int)removeLayout.getTag()));
            }
        });
    }
}
