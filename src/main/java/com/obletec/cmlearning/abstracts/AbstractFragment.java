/*
 * Base fragment that owns one lazily created progress dialog. Its show and dismiss helpers all
 * post their work to the activity's UI thread, so they can be called from background threads while
 * the fragment is attached. The int overloads resolve a string resource, and the one-argument
 * overloads default to cancelable; every overload ends in the two-argument string version.
 * onDestroy dismisses any dialog that is still open.
 */
package com.obletec.cmlearning.abstracts;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Fragment基类
 */
public abstract class AbstractFragment extends Fragment
{

    private ProgressDialog mProgressDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
   
        dismissProgressDialog();
    }
    
    protected void dismissProgressDialog()
    {
        // getActivity() must be non-null here, so call this only while the fragment is attached;
        // the isShowing check makes repeated calls harmless.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                if(null != mProgressDialog && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    protected void showProgressDialog(final String message)
    {
        // 默认可取消
        showProgressDialog(message, true);
    }
    
    protected void showProgressDialog(final String message, final boolean cancelable)
    {
        getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run()
            {
                if(null == mProgressDialog)
                {
                    // Created once with the activity and then reused, so the message and
                    // cancelable flag are reapplied on every show.
                    mProgressDialog = new ProgressDialog(getActivity());
                }
                mProgressDialog.setMessage(message);
                mProgressDialog.setCancelable(cancelable);
                // 已显示时不重复显示
                if(!mProgressDialog.isShowing()){
                    mProgressDialog.show();
                }
            }});
    }
    
    /**
     * 显示Progress dialog，通过id
     * 
     * @param resId
     * @param cancelable
     */
    protected void showProgressDialog(int resId, boolean cancelable)
    {
        showProgressDialog(getString(resId), cancelable);
    }
    
    /**
     * 显示Progress dialog，通过id，默认可取消
     * 
     * @param resId
     */
    protected void showProgressDialog(int resId)
    {
        showProgressDialog(resId, true);
    }
}
