/*
 * Provides a base list adapter whose rows come from whichever ListElement is stored in
 * currentData, with an empty list while that is null. Subclasses fetch data on fetchThread and
 * report back through sendMessageToHandler. The message lands on a main-looper Handler that
 * refreshes the list or shows the parent's fail, server-fail or toast feedback, depending on the
 * bundle key. handleDialogs turns a batch of fetched Data into one of those messages.
 */
package com.evnolin.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.evnolin.android.logger.AuthenticationExceptionData;
import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.DataLoggerClient;

public abstract class EvnolinAdapter extends BaseAdapter {
  /**
   * Null until a subclass starts a fetch, and isThreadRunning reads it.
   */
  protected Thread fetchThread;
  protected EvnolinTabActivityOld parent;
  protected final DataLoggerClient dataLogger;
  private final LayoutInflater parentInflater;
  protected ListElement currentData;
  /**
   * Bound to the main looper, so list refreshes and dialogs run on the UI thread whichever thread
   * sends the message.
   */
  private final Handler updateHandler;
  
  /**
   * Describes one data set: layout is the row layout, and getInstance builds a per-row holder that
   * fill later binds to a position.
   */
  protected abstract class ListElement{
    protected final int layout;
    protected final Runnable fetchRunnable;
    protected ListElement(int layout, Runnable fetchRunnable){
      this.layout = layout;
      this.fetchRunnable = fetchRunnable;
    }
    public abstract int getCount();
    public abstract Object getItem(int position);
    public abstract void fill(View view, int position);
    public abstract ListElement getInstance(View view);
    public abstract void initialize();
  }
  
  public EvnolinAdapter(LayoutInflater inflater, EvnolinTabActivityOld parentContext) {
    this.parent = parentContext;
    this.dataLogger = ((EvnolinApplication)parentContext.getApplication()).getDataLogger();
    this.parentInflater = inflater;
    this.fetchThread = null;
    this.updateHandler = new Handler(parentContext.getMainLooper(), new Handler.Callback(){
      @Override
      public boolean handleMessage(Message msg) {
        final Bundle bundle = msg.getData();
        // Keys are checked in order and only the first match acts. "update" true refreshes and
        // false shows the fail dialog, "pic" refreshes, "server" true shows the server dialog, and
        // "toast" shows a string resource.
        if (bundle.containsKey("update")) {
          if (bundle.getBoolean("update")) {
            notifyDataSetChanged();
          } else {
            EvnolinAdapter.this.parent.showFailDialog();
          }
        } else if (msg.getData().containsKey("pic")) {
          notifyDataSetChanged();
        } else if (bundle.getBoolean("server")) {
          EvnolinAdapter.this.parent.showServerFailDialog();
        } else if(bundle.containsKey("toast")){
          Toast.makeText(parent, bundle.getInt("toast"), 20000).show();
        }
        return true;
      }});
  }
  
  public abstract void setStage(int stage, int subStage);
  public abstract void clearServiceConnections();
             
  /**
   * Static overloads target any handler, while the instance overloads always use updateHandler.
   */
  public static final void sendMessageToHandler(Handler handler, String string, Parcelable parcelable){
    Message msg = handler.obtainMessage();
    Bundle bundle = new Bundle();
    bundle.putParcelable(string, parcelable);
    msg.setData(bundle);
    msg.sendToTarget();
  }
  
  public final void sendMessageToHandler(String string, boolean bool){
    Message msg = updateHandler.obtainMessage();
    Bundle bundle = new Bundle();
    bundle.putBoolean(string, bool);
    msg.setData(bundle);
    msg.sendToTarget();
  }
  
  public final void sendMessageToHandler(String string, int toast){
    Message msg = updateHandler.obtainMessage();
    Bundle bundle = new Bundle();
    bundle.putInt(string, toast);
    msg.setData(bundle);
    msg.sendToTarget();
  }
  public static final void sendMessageToHandler(Handler handler, String string, boolean bool){
    Message msg = handler.obtainMessage();
    Bundle bundle = new Bundle();
    bundle.putBoolean(string, bool);
    msg.setData(bundle);
    msg.sendToTarget();
  }
  
  public final int getCount() {
    return currentData == null ? 0 : currentData.getCount();
  }
  public final Object getItem(int position) {
    return (currentData == null ? null : currentData.getItem(position));
  }
  public final long getItemId(int position) {
    return position;
  }
  /**
   * A new row is inflated with its holder stored as the view tag, and a recycled row reuses the
   * holder from its tag.
   */
  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    ListElement temp;
    if(convertView == null){
      convertView = parentInflater.inflate(currentData.layout, null);
      temp = currentData.getInstance(convertView);
      convertView.setTag(temp);
    } else {
      temp = (ListElement) convertView.getTag();
    }
    temp.fill(convertView, position);
    return convertView;
  }
  
  
  /**
   * A null entry sets code 1 and overrides everything. An exact AuthenticationExceptionData sets 2
   * only if nothing is set yet, so (auth, null) ends at 1. Code 0 refreshes, 1 sets the fail
   * message, and 2 shows the server dialog. Returns true only for 0.
   */
  public boolean handleDialogs(Data ... datas){
    int errorCode = 0;
    try {
      for(Data data : datas){
        if(data == null){
          errorCode = 1;
        } else if(data.getParcelable().getClass().equals(AuthenticationExceptionData.class)){
          if(errorCode == 0){
            errorCode = 2;
          }
        }
      }
      if(errorCode == 1){
        parent.setFailMessage(R.string.generic_data_error);
        sendMessageToHandler("update", false);
      }else if(errorCode == 2){
        this.sendMessageToHandler("server", true);
       
      }else if(errorCode == 0){
        this.sendMessageToHandler("update", true);
      }
      Log.d("DEBUG", "errorCode = "+errorCode);
    } catch (Exception e) {
      Log.w("DEBUG", e);
    }
    return errorCode == 0;
  }
  /**
   * False both before any fetch and after the thread has finished.
   */
  public final boolean isThreadRunning() {
    return fetchThread != null && fetchThread.isAlive();
  }
}
