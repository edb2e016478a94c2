/*
 * Shows one row per conversation from a list of ChatObject entries: the partner's avatar, name,
 * last message, formatted time and an unread badge. Construction sets up the same shared
 * image-loading options and cache configuration as ChatAdapter and opens the "init" preferences,
 * which hold the logged-in user_id and the mute_users list. getView binds a new or reused
 * row_chat_list row through ChatHolder and wires three taps: name and avatar call goto_profile,
 * and the recycle view calls dialog_delete. Confirming that dialog deletes the stored conversation
 * for the entry's user_id before dropping the entry and refreshing the list.
 */
package com.multiplatform.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.multiplatform.helper.ConversationHelper;
import com.multiplatform.helper.DataBaseHelper;
import com.multiplatform.helper.TimeHelper;
import com.multiplatform.models.ChatObject;
import com.multiplatform.stage.R;
import com.multiplatform.stage.StageProfileActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.LinkedList;

public class ChatListAdapter extends BaseAdapter
{
    public Context         ctx;
    public LinkedList< ChatObject > mList;
    public  boolean anim_running;
    public  boolean favorit;

    private LayoutInflater mLayoutInflater = null;
    /**
     * These static fields are shared by all instances and replaced on every construction.
     */
    static ImageLoaderConfiguration config;
    static ImageLoader imageLoader;
    static DisplayImageOptions imgDisplayOptions;
    SharedPreferences        sp;
    SharedPreferences.Editor spe;

    public ChatListAdapter( LinkedList< ChatObject > list, Context c )
        {
            ctx   = c;
            mList = list;
            mLayoutInflater = ( LayoutInflater ) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            // def_profile stands in while loading, on failure and for empty URIs, which covers
            // reused rows until the new avatar arrives.
            imgDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showImageOnFail( R.drawable.def_profile )
                .showImageOnLoading( R.drawable.def_profile )
                .showImageForEmptyUri( R.drawable.def_profile )
                .imageScaleType( ImageScaleType.NONE )
                .build();

            // Sizes are in bytes: a 40 MiB memory cache and a 100 MiB disc cache, with 10 loader
            // threads.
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

    /**
     * There is no view-type override, so every row uses row_chat_list and any reused view can be
     * rebound.
     */
    public View getView( final int pos, View  v, ViewGroup parent ) 
        {
            View          row;
            ChatHolder    tmp;

            // When no reusable view is passed in, a row is inflated and its ChatHolder kept as the
            // tag, so later binds skip the view lookups.
            if( v == null )
            {
                LayoutInflater li = ( LayoutInflater ) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

                row = li.inflate( R.layout.row_chat_list, null );

                tmp = new ChatHolder( row );
                row.setTag( tmp );
            }
            else
            {
                row = v;
                tmp = ( ChatHolder ) row.getTag();
            }


            // Click listeners are replaced on each bind so a reused row acts on its current pos
            // rather than the one it was first bound to.
            tmp.recycle.setOnClickListener( new View.OnClickListener()
                {
                    public void onClick( View view )
                        {
                            dialog_delete( pos );
                        }
                } );

            imageLoader.displayImage( mList.get( pos ).image, tmp.thumbnail, imgDisplayOptions );

            if( mList.get( pos ).name != null && mList.get( pos ).name.trim().length() != 0 )
                tmp.name.setText( mList.get( pos ).name );
            else
                tmp.name.setText( ctx.getString( R.string.no_name ) );

            tmp.message.setText( mList.get( pos ).msg );

            tmp.date.setText( TimeHelper.get_time_from_long( mList.get( pos ).date ) );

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


            // Counts above 99 show the a_lot_message string instead of a number, so 150 shows that
            // string and 7 shows "7". For 0 the text is still set, but the badge container is
            // hidden below. The badge background is gray when the entry's user is muted and red
            // otherwise; user_id "4" matches only a "*4*" token, not "*42*".
            if( mList.get( pos ).unread > 99 )
                tmp.unread.setText( ctx.getString( R.string.a_lot_message ) );
            else
                tmp.unread.setText( ""+mList.get( pos ).unread );

            if( mList.get( pos ).unread == 0 )
                tmp.unread_cnt.setVisibility( View.GONE );
            else
                tmp.unread_cnt.setVisibility( View.VISIBLE );

            // muted users are stored as "*id*" tokens in one preference string
            if( sp.getString( "mute_users", "" ).contains( "*" + mList.get(pos).user_id + "*" ) )
                tmp.unread_cnt.setBackgroundResource( R.drawable.gray_circle );
            else
                tmp.unread_cnt.setBackgroundResource( R.drawable.red_circle );

            return row;
        }

    public void goto_profile( int pos )
        {
            // The entry counts as the logged-in user when the stored user_id (default "0") equals
            // the entry's trimmed user_id. That case opens the own profile with my_profile true,
            // and any other opens the partner's profile with my_profile false.
            if( sp.getString( "user_id", "0" ).equals( mList.get( pos ).user_id.trim() ) )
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

    /**
     * Asks for confirmation, then deletes the conversation at pos from storage and from the list.
     */
    public void dialog_delete( final int pos )
        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                        {
                            switch( which )
                            {
                                // createDataBase and openDataBase run before ConversationHelper
                                // deletes the conversation for the entry's user_id, and the helper
                                // is closed afterwards.
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    try
                                    {
                                        DataBaseHelper database = new DataBaseHelper( ctx, "conversation.db" );
                                        database.createDataBase();
                                        database.openDataBase();
                                        ConversationHelper.delete_conversation( ctx, mList.get( pos ).user_id );
                                        database.close();
                                        // The entry is removed only after the delete call returns,
                                        // so if any earlier step throws, the toast below is shown
                                        // and the list keeps the row.
                                        mList.remove( pos );
                                        notifyDataSetChanged();
                                    }
                                    catch( Exception e )
                                    {
                                        Toast.makeText( ctx, ctx.getString( R.string.programm_error ), Toast.LENGTH_SHORT ).show();
                                    }
                                }
                                break;

                                // Declining does nothing beyond the dialog closing.
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                }
                                break;
                            }
                        }
                };

            final AlertDialog.Builder builder = new AlertDialog.Builder( ctx );
            builder.setMessage( ctx.getString( R.string.delete_chat_desc ) ).setPositiveButton( ctx.getString(R.string.yes), dialogClickListener )
                .setNegativeButton( ctx.getString(R.string.no), dialogClickListener );
            // The dialog is shown before styling because AlertDialog creates its buttons only once
            // shown, and getButton returns null before that.
            final Dialog ad = builder.create();
            ad.show();

            // All three buttons get dialog_btn_color. No neutral button is set, so that call can
            // throw, and the empty catch swallows it after the other two have been coloured.
            try
            {
                ( ( AlertDialog ) ad ).getButton( DialogInterface.BUTTON_NEGATIVE ).setTextColor( ContextCompat.getColor(ctx, R.color.dialog_btn_color) );
                ( ( AlertDialog ) ad ).getButton( DialogInterface.BUTTON_POSITIVE ).setTextColor( ContextCompat.getColor(ctx, R.color.dialog_btn_color) );
                ( ( AlertDialog ) ad ).getButton( DialogInterface.BUTTON_NEUTRAL ).setTextColor( ContextCompat.getColor(ctx, R.color.dialog_btn_color) );
            }
            catch( Exception e )
            {
            }
        }
}
