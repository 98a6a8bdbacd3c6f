/*
 * A SwipeRefreshLayout that adds pull-up loading to a ListView child, which it finds during layout
 * and subscribes to. dispatchTouchEvent records the raw Y of each touch. On finger-up, and on
 * every scroll callback, shouldLoadMore requires the list to be at its last item, no load in
 * progress and an upward pull of at least the touch slop. If all three hold, triggerLoad sets
 * loading, which adds the footer, and calls onLoad. The owner ends the load with
 * setLoading(false), which removes the footer and clears the recorded distances.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.Logger;

public class RefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener{

    private ListView listView;
    private View footerView;

    private boolean loading=false;
    private OnLoadListener listener;
    private int touchSlop;//最小滑动距离
    private int downY,upY;


//声明回调接口
    public interface OnLoadListener {
        void onLoad();
    }

    public RefreshLayout(Context context) {
        this(context,null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The touch slop is the platform's minimum drag distance in pixels, scaled for screen
        // density.
        touchSlop= ViewConfiguration.get(context).getScaledTouchSlop();
        footerView= LayoutInflater.from(context).inflate(R.layout.item_footer,null,false);
    }

    private boolean shouldLoadMore(){
        // isAtListBottom is checked first, and it guards against a null list or adapter.
        return isAtListBottom()&&!loading&&isPullDistanceEnough();
    }

    /**
     * An empty adapter also counts as the bottom, because the last visible position is then -1,
     * which equals a count of 0 minus 1.
     */
    private boolean isAtListBottom(){
        //getAdapter为空说明没有数据，自然不用刷新
        return listView!=null&&listView.getAdapter()!=null&&
                listView.getLastVisiblePosition()==listView.getAdapter().getCount()-1;

    }
    //上拉的距离不够就不用刷新了
    private boolean isPullDistanceEnough(){
        // Raw Y shrinks as the finger moves up, so this is positive for an upward pull; both
        // values start at the down point of each touch, and are reset to 0 when loading ends.
        return downY-upY>=touchSlop;

    }



    /**
     * With no listener set, nothing changes. Loading is set before the callback, so scroll events
     * that fire during onLoad do not trigger it again.
     */
    private void triggerLoad(){
        if(listener!=null){
            setLoading(true);
            listener.onLoad();
        }
    }


    /**
     * Every ListView child is checked in turn, so if there are several, the last one found is
     * kept. Setting this class as its scroll listener replaces any listener the list had before.
     */
    private void getListView(){
        // SwipeRefreshLayout adds its spinner as child 0 in its constructor, so the list comes later.
        for(int i=0;i<getChildCount();i++){
            View child=getChildAt(i);
            if(child instanceof ListView){
                this.listView=(ListView)child;
                listView.setOnScrollListener(this);
                Logger.log("View","### 找到listview");
            }
        }
    }

    /**
     * Touches are recorded here, before children or interception handle them, so the pull is seen
     * even when the list takes the events. Every event is still passed on to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                //getRawY得到绝对坐标
                downY=(int)event.getRawY();
                upY=downY;
                break;
            case MotionEvent.ACTION_UP:
                if(shouldLoadMore()){
                    triggerLoad();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                upY=(int)event.getRawY();
                break;
        }
        return super.dispatchTouchEvent(event);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The list is looked up only until found; setLoading needs it to be found first.
        if(listView==null)
            getListView();
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This runs many times during a drag or fling, using the distances from the current or
        // last gesture.
        if(shouldLoadMore())
            triggerLoad();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    public void setLoading(boolean loading){
        this.loading=loading;
        // Each call with true adds the footer again.
        if(this.loading)
            listView.addFooterView(footerView);
        else{
            listView.removeFooterView(footerView);
            // Setting both values to 0 makes the pull distance 0, which is below the slop, so
            // scrolling alone cannot trigger a new load until the next touch-down.
            downY=0;
            upY=0;
        }
    }

    public void setOnLoadListener(OnLoadListener listener){
        this.listener=listener;
    }

}
