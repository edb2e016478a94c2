/*
 * Feeds a list of ChatObject messages to an Android list view, drawing each with one of two row
 * layouts depending on whether the message's self flag is "1". Construction stores the list and
 * context, builds shared image-loading options and a cache configuration, and opens the "init"
 * preferences, which hold the logged-in user's image, first_name and user_id. getView inflates or
 * reuses a row, binds avatar, name, text and formatted time through a ChatHolder, and wires name
 * and avatar taps to goto_profile, which starts StageProfileActivity.
 */
package com.multiplatform.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.multiplatform.helper.TimeHelper;
import com.multiplatform.models.ChatObject;
import com.multiplatform.stage.R;
import com.multiplatform.stage.StageProfileActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.LinkedList;

public class ChatAdapter extends BaseAdapter
{
    public Context         ctx;
    public LinkedList< ChatObject > mList;
    public  boolean anim_running;
    public  boolean favorit;

    private LayoutInflater mLayoutInflater = null;
    /**
     * Static, so every ChatAdapter shares one configuration, loader and option set, and each
     * construction rebuilds and overwrites them.
     */
    static ImageLoaderConfiguration config;
    static ImageLoader imageLoader;
    static DisplayImageOptions imgDisplayOptions;
    SharedPreferences        sp;
    SharedPreferences.Editor spe;

    public ChatAdapter( LinkedList< ChatObject > list, Context c )
        {
            ctx   = c;
            mList = list;
            mLayoutInflater = ( LayoutInflater ) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            // Every request shows def_profile while loading, on failure and for an empty URI, so a
            // reused row shows the placeholder until its new avatar arrives.
            imgDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showImageOnFail( R.drawable.def_profile )
                .showImageOnLoading( R.drawable.def_profile )
                .showImageForEmptyUri( R.drawable.def_profile )
                .imageScaleType( ImageScaleType.NONE )
                .build();

            // Sizes are in bytes: 41943040 is 40 MiB of memory cache and 104857600 is 100 MiB on
            // disc, loaded by up to 10 threads.
            config = new ImageLoaderConfiguration.Builder( ctx )
                .memoryCacheSize( 41943040 )
                .discCacheSize( 104857600 )
                .threadPoolSize( 10 )
                .build();
            imageLoader = ImageLoader.getInstance();
            imageLoader.init( config );

            sp = ctx.getSharedPreferences( "init", Context.MODE_PRIVATE );
            spe = sp.edit();
        }

    public int getCount()
        {
            return mList.size();
        }

    public Object getItem( int pos )
        {
            return mList.get( pos );
        }

    public long getItemId( int position )
        {
            return position;
        }

    @Override
    public int getViewTypeCount()
        {
            // With two types, the list view only hands getView a reused row of the same type, so
            // the ChatHolder tag always matches the inflated layout.
            return 2;
        }

    @Override
    public int getItemViewType( int position )
        {
            // Type 0 (row_stage_chat1) is a message whose self is exactly "1", and anything else
            // is type 1, so self must be non-null. Example: "1" gives 0 and "0" gives 1.
            return mList.get( position ).self.equals( "1" ) ? 0 : 1;
        }

    public View getView( final int pos, View  v, ViewGroup parent ) 
        {
            View          row;
            final int type = getItemViewType( pos );
            ChatHolder    tmp;

            if( v == null )
            {
                LayoutInflater li = ( LayoutInflater ) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

                if( type == 0 )
                    row = li.inflate( R.layout.row_stage_chat1, null );
                else
                    row = li.inflate( R.layout.row_stage_chat2, null );

                tmp = new ChatHolder( row );
                row.setTag( tmp );
            }
            else
            {
                row = v;
                tmp = ( ChatHolder ) row.getTag();
            }

            // Own messages take the avatar and name from preferences rather than from the
            // ChatObject. Other messages use the item's image and name, and fall back to the
            // no_name string when the name is null or only whitespace.
            if( type == 0 )
            {
                imageLoader.displayImage( sp.getString("image",""), tmp.thumbnail, imgDisplayOptions );
                tmp.name.setText( sp.getString( "first_name", "" ) );
            }
            else
            {
                imageLoader.displayImage( mList.get( pos ).image, tmp.thumbnail, imgDisplayOptions );

                if( mList.get( pos ).name != null && mList.get( pos ).name.trim().length() != 0 )
                    tmp.name.setText( mList.get( pos ).name );
                else
                    tmp.name.setText( ctx.getString( R.string.no_name ) );
            }
            tmp.message.setText( mList.get( pos ).msg );

            tmp.date.setText( TimeHelper.get_time_from_long( mList.get( pos ).date ) );

            // Listeners are set on every bind because a reused row still carries the listeners
            // that captured its previous pos.
            tmp.name.setOnClickListener( new View.OnClickListener()
                {
                    public void onClick( View v )
                        {
                            goto_profile( pos );
                        }
                } );

            tmp.thumbnail.setOnClickListener( new View.OnClickListener()
                {
                    public void onClick( View v )
                        {
                            goto_profile( pos );
                        }
                } );

            return row;
        }

    /**
     * A self value of "1" after trimming opens the own profile with the stored user_id (default
     * "0") and my_profile true. Any other value opens the sender's profile by the item's user_id
     * with my_profile false.
     */
    public void goto_profile( int pos )
        {
            if( mList.get( pos ).self.trim().equals( "1" ) )
            {
                Intent i = new Intent( ctx, StageProfileActivity.class );
                i.putExtra( "user_id", sp.getString( "user_id", "0" ) );
                i.putExtra( "my_profile", true );
                ctx.startActivity( i );
            }
            else
            {
                Intent i = new Intent( ctx, StageProfileActivity.class );
                i.putExtra( "user_id", mList.get( pos ).user_id );
                i.putExtra( "my_profile", false );
                ctx.startActivity( i );
            }
        }

}
