/*
 * Shows the stored play queue as a scrolling wearable list and sends the chosen row back to the
 * phone. onCreateView loads the queue and current queue id through initItems, builds the adapter
 * and centres the list on the current entry, while a scroll listener keeps mPosition set to the
 * centred row. When the queue changes, update() reloads the data, swaps in a fresh adapter and
 * scrolls back to mPosition so the user's place survives the reload. Tapping a row passes that
 * row's message bytes to SendToMobileService under the QUEUE_ID action.
 */
package com.alnerio.music;

import android.content.Context;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnerio.music.common.Log;
import com.alnerio.music.common.MusicPlayState;
import com.alnerio.music.common.PlayQueue;

/*
    This fragment displays the queue list.
    Selecting an item in the list sends its queue id to the phone.
 */
public class QueueFragment extends UpdateableFragment implements WearableListView.ClickListener
{
    private WearableListView mListView;
    private QueueListAdapter mAdapter;
    /**
     * Loaded by initItems; null before that and after onDestroyView, and the adapter then reports
     * an empty list.
     */
    PlayQueue mQueue = null;
    /**
     * Id of the current queue entry; 0 means none, and no row is highlighted then.
     */
    long mQueueId = 0;
    int mPosition = 0;
    boolean mIsRound = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.queue_fragment, container,
                false);

        mIsRound = MusicMain.isRound(getActivity());
        // Runs before the adapter is created so its first getItemCount already sees the loaded
        // queue.
        initItems();
        mAdapter = new QueueListAdapter();
        mListView = (WearableListView)view.findViewById(R.id.wearable_list);
        mListView.setAdapter(mAdapter);
        mListView.setClickListener(this);
        mListView.setGreedyTouchMode(true);
        mListView.setHasFixedSize(true);

        // remember the centered item so update() can restore it
        mListView.addOnScrollListener(new WearableListView.OnScrollListener()
        {
            @Override
            public void onScroll(int v) {}

            @Override
            public void onAbsoluteScrollChange(int v) {}

            @Override
            public void onScrollStateChanged(int i) {}

            // i = position of middle item
            @Override
            public void onCentralPositionChanged(int i)
            {
                mPosition = i;
            }
        });

        // Centres the list on the row whose id matches mQueueId, using the index the queue reports
        // for that id.
        mListView.scrollToPosition(mQueue.getIndexOfId(mQueueId));

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Clearing mListView and mAdapter also turns later update() calls into no-ops, since
        // update() needs both to be set.
        if (mListView != null)
        {
            mListView.setOnScrollListener(null);
            mListView.setOnClickListener(null);
            mListView = null;
            mAdapter = null;
            mQueue = null;
            mQueueId = 0;
            mPosition = 0;
        }
        super.onDestroyView();
    }
    //-----------------------------------------------------------
    /**
     * The list adapter that creates the item views and binds queue items to them.
     */
    public class QueueListAdapter extends WearableListView.Adapter
    {
        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewTypeIndex)
        {
            return new WearableListView.ViewHolder(new MyItemView(getActivity()));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position)
        {
            MyItemView view = (MyItemView) holder.itemView;

            if(mQueue != null)
            {
                PlayQueue.PlayQueueItem item = mQueue.get(position);

                // set title text
                TextView txtView = (TextView) view.findViewById(R.id.text);
                txtView.setText(item.title);

                // set play state
                ImageView imgView = (ImageView) view.findViewById(R.id.image);
                // Only the row matching a non-zero current id gets the equalizer icon; every other
                // row has its image cleared, because row views are recycled and may still hold an
                // icon from an earlier binding.
                if (item.id == mQueueId && mQueueId != 0)
                {
                    MusicPlayState.PlayState playState = MusicPlayState.getCurrentPlayState(getActivity());

                    if (playState.equals(MusicPlayState.PlayState.PLAYING))
                        imgView.setImageResource(R.drawable.ic_equalizer_white_48dp);
                    else
                        imgView.setImageResource(R.drawable.ic_equalizer_white_48dp);
                }
                else
                    imgView.setImageDrawable(null);

                // alternating list background color
                RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layout);
                // Odd positions get queue_even and even positions queue_odd, e.g. row 0 uses
                // queue_odd and row 1 queue_even, so neighbouring rows alternate.
                if (position%2 == 1)
                    layout.setBackgroundResource(R.drawable.queue_even);
                else
                    layout.setBackgroundResource(R.drawable.queue_odd);
            }
        }

        @Override
        public int getItemCount()
        {
            return mQueue != null ? mQueue.size() : 0;
        }
    }
    //-----------------------------------------------------------
    // A single item in the list - it consists of an image and a text.
    private final class MyItemView extends RelativeLayout implements WearableListView.OnCenterProximityListener
    {
        final TextView txtView;
        final ImageView imgView;
        private float mScale;

        public MyItemView(Context context)
        {
            super(context);

            View.inflate(context, R.layout.queue_item_rel, this);

            imgView = (ImageView) findViewById(R.id.image);
            txtView = (TextView) findViewById(R.id.text);
        }

        /**
         * The list calls these two as rows enter and leave the centre: the centred row is drawn
         * fully opaque, all others at 60 percent alpha.
         */
        @Override
        public void onCenterPosition(boolean animate)
        {
            imgView.setAlpha(1f);
            txtView.setAlpha(1f);
        }

        @Override
        public void onNonCenterPosition(boolean animate)
        {
            imgView.setAlpha(0.60f);
            txtView.setAlpha(0.60f);
        }
    }
    //------------------------------------

    private void initItems()
    {
        // Without an attached activity nothing is reloaded and the previous queue and id stay as
        // they were.
        if (getActivity() != null)
        {
            mQueueId = PlayQueue.getQueueId(getActivity());

            // load the stored queue
            mQueue = new PlayQueue();
            mQueue.loadFromPrefs(getActivity());
            // An empty queue still leaves mQueue set, so the list shows zero rows and the toast
            // tells the user why.
            if (mQueue.size() == 0)
            {
                Toast.makeText(getActivity(), "List empty", Toast.LENGTH_SHORT).show();
            }
        }
    }
    //------------------------------------
    @Override
    public void onClick(WearableListView.ViewHolder viewHolder)
    {
        // get queue item and pass it along to phone
        if (mQueue != null && viewHolder.getPosition() < mQueue.size())
        {
            // Positions past the end of the loaded queue are not sent; the payload is built by the
            // queue from the row position and travels as the data of a QUEUE_ID intent.
            SendToMobileService.sendToMobile(getActivity(), "QUEUE_ID", mQueue.createWatchMessage(viewHolder.getPosition()));
        }
        Log.d("MUSICCONTROL", "You selected item " + viewHolder.getPosition());
    }
    //------------------------------------
    @Override
    public void onTopEmptyRegionClick()
    {
        Log.d("MUSICCONTROL", "You tapped Top empty area");
    }
    //------------------------------------
    // reloads the queue and redraws the list
    @Override
    public void update()
    {
        if (mListView != null && mAdapter != null)
        {
            Log.d("MUSICCONTROL", "QueueFragment update()");

            initItems(); // grab changed data before drawing
            // A new adapter replaces the old one instead of notifying it, so every row is rebound
            // against the freshly loaded mQueue and mQueueId.
            QueueListAdapter adapter = new QueueListAdapter();
            mAdapter = adapter;
            mListView.setAdapter(adapter);
            // Restores the row the scroll listener last saw centred, not the current-track index
            // used when the view was created.
            mListView.scrollToPosition(mPosition);
        }
    }
}
