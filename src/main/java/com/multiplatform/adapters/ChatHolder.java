/*
 * Holds the child views of one inflated chat row so a row can be rebound without repeated
 * findViewById calls; ChatAdapter and ChatListAdapter store it as the row's tag.
 */
package com.multiplatform.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.multiplatform.stage.R;

class ChatHolder
    {
        public ImageView thumbnail;
        public TextView  name;
        public TextView  message;
        public TextView  date;

        /**
         * Only ChatListAdapter reads unread, unread_cnt and recycle, and findViewById leaves a
         * field null when its id is absent from the inflated layout.
         */
        public TextView  unread;
        public View      unread_cnt;
        public View      recycle;

        public ChatHolder( View  base )
            {
                thumbnail   = ( ImageView ) base.findViewById( R.id.thumbnail );
                name        = ( TextView ) base.findViewById( R.id.name );
                message     = ( TextView ) base.findViewById( R.id.message );
                date        = ( TextView ) base.findViewById( R.id.date );

                unread      = ( TextView ) base.findViewById( R.id.unread_tv );

                unread_cnt  = base.findViewById( R.id.unread_cnt );
                recycle     = base.findViewById( R.id.recycle );
            }
    }
