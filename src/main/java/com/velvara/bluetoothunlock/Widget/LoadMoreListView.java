/*
 * A ListView that acts as its own scroll listener. onScroll records the total row count, and
 * onScrollStateChanged compares it with the last visible position once scrolling stops. At the
 * bottom it shows a footer with a spinner, sets the loading flag and calls OnLoadMoreListener. The
 * owner then calls showLoadFinished, showNotStarted or removeFooter, and each of these clears the
 * flag so a later scroll can trigger another load.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvara.bluetoothunlock.R;

/*
上拉加载listView
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener{

    private Context context;
    private View footerView;//底部View
    private ProgressBar progressBar;//正在加载
    private TextView loadingText;//加载文字提示
    private OnLoadMoreListener listener;//接口回调

    private int totalItemCount;//总共的item项数
    private boolean loading=false;//标识是否正在加载数据


    //声明回调接口
    public interface OnLoadMoreListener{
        void onLoadMore();
    }


    public LoadMoreListView(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context){
        this.context=context;
        // The footer is inflated with no parent so it can be added and removed as a list footer
        // later.
        footerView=LayoutInflater.from(context).inflate(R.layout.foot_view,null);
        progressBar=(ProgressBar)footerView.findViewById(R.id.progressBar);
        loadingText=(TextView)footerView.findViewById(R.id.loading_tv);
        // The list registers itself here, so a later outside call to setOnScrollListener would
        // replace it and stop load triggering.
        setOnScrollListener(this);
    }


    public void showLoadFinished(){
        loading=false;
        // The footer is added only when the list has no footer at all, so repeated calls do not
        // stack copies of it.
        if(getFooterViewsCount()==0)
            addFooterView(footerView);
        progressBar.setVisibility(GONE);
        loadingText.setText(R.string.loading_finished);
    }

    public void removeFooter(){
        loading=false;
        removeFooterView(footerView);
    }

    public void showNotStarted(){
        loading=false;
        progressBar.setVisibility(GONE);
        loadingText.setText(R.string.loading_not_start);
        if(getFooterViewsCount()==0)
            addFooterView(footerView);
    }


    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The count given here includes header and footer rows, so when the footer is showing, the
        // last position is the footer's. For example, 10 items plus the footer give 11, and
        // position 10 triggers a load.
        this.totalItemCount=totalItemCount;

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        int lastVisiblePosition=absListView.getLastVisiblePosition();

        // The check runs only at rest, and the loading flag stops a second callback until the
        // owner resets it.
        if(!loading && scrollState==SCROLL_STATE_IDLE){
            if(lastVisiblePosition==totalItemCount-1){
                loading=true;
                // The footer is removed before it is added again, so only one copy ends up at the
                // end of the list.
                if(getFooterViewsCount()>0)
                    removeFooterView(footerView);
                addFooterView(footerView);
                progressBar.setVisibility(VISIBLE);
                loadingText.setText(R.string.loading_start);
                // With no listener set, loading stays true until one of the show or remove methods
                // is called.
                if(listener!=null)
                    listener.onLoadMore();
            }
        }

    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener){
        this.listener=listener;
    }
}
