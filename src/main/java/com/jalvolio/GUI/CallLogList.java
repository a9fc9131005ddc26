/*
 * Shows the phone's call history as a list built from PhoneService.callLogEntries, where each
 * entry is a list read by position: 0 name, 1 number, 2 date, 3 type, 4 duration, 5 recording
 * path. populateList turns each entry into a map of display values in callLogRows, and
 * CallLogAdapter binds those keys to the row views. Row positions are used straight as indexes
 * into callLogEntries for clicks, the options dialog and recording playback, so both lists must
 * stay in the same order. Lifecycle callbacks toggle the shared PhoneService.callLogActive flag,
 * and onResume loads the list after a short delay.
 */
package com.jalvolio.GUI;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CallLogList extends ListActivity {
    
    /**
     * Static handle to the live activity, set in onCreate and reset to null at the end of
     * onDestroy; other code must check it for null before use.
     */
    public static CallLogList activeInstance = null;
    
    TextView emptyView = null;
    
    /**
     * Icon of the row whose recording button was pressed last; it is set before the reset timer is
     * posted.
     */
    public ImageView selectedRecordIcon = null;
    
    /**
     * Row maps shown by the adapter; populateList only appends, so callers clear it first when
     * rebuilding, and onPause empties it.
     */
    final ArrayList callLogRows = new ArrayList();
    
    private Handler uiTimerHandler = null;
    /**
     * Posted 100 ms after a recording button press; it is created once, so removeCallbacks in
     * RecClickHandle can cancel the pending copy.
     */
    private Runnable resetRecordIconTask = new RecordIconResetTask(this);
    
    /**
     * Click handler for a row's recording button: it marks the button pressed, schedules
     * resetRecordIconTask and plays the file stored for that row.
     */
    public void RecClickHandle(View v) {
        try {
            AppUtil.getInstance().logMessage(5,"EVENT, calloglist RecClickHandle onclick");
            ListView lv = getListView();
            // The button's parent is the row layout, so its list position is also the index into
            // callLogEntries.
            int position = lv.getPositionForView((View)v.getParent());
            
            // Assumes the recording icon is the first child of the row's LinearLayout.
            selectedRecordIcon = (ImageView)((LinearLayout)v.getParent()).getChildAt(0);
            selectedRecordIcon.setImageResource(R.drawable.btn_callrec_pressed);
            
            try
            {
                if (uiTimerHandler == null) uiTimerHandler = new android.os.Handler();
                // Cancelling first keeps only one reset pending when the button is tapped again
                // within 100 ms.
                uiTimerHandler.removeCallbacks(resetRecordIconTask); //stop old timers if any, before launch a new
                uiTimerHandler.postDelayed(resetRecordIconTask, 100);
            } catch (Throwable ex) { AppUtil.getInstance().logException(2,"calloglist StartUiTimer2",ex); }
            
            String rec = (String)((List)PhoneService.callLogEntries.get(position)).get(5);
            // An empty or missing path means the call has nothing to play, and playback is skipped
            // silently when the service, SIP stack or engine is not available.
            if (rec!=null && rec.length()>0)
            {
                if (PhoneService.activeService!=null &&
                PhoneService.activeService.sipStack!=null &&
                PhoneService.activeService.sipStack.engine!=null)
                PhoneService.activeService.sipStack.engine.playRecording(rec);
            }
            
        } catch (Throwable ex) {
            AppUtil.getInstance().logException(2,"calloglist RecClickHandle",ex);
        }
    }

    /**
     * Converts every call log entry into a row map and appends it to callLogRows, and sets the
     * empty-list text when there are no entries.
     */
    private void populateList() {
        try {
	        if (PhoneService.callLogEntries.size()>0) {
	            emptyView.setText("");
	        } else {
	            emptyView.setText(getResources().getString(R.string.no_call_log));
            }
	        
	        int durationInt=0;
	        
	        for (int i = 0; i < PhoneService.callLogEntries.size(); ++i) {
	            HashMap rowMap = new HashMap();
	            
	            String type = ((String)((List)PhoneService.callLogEntries.get(i)).get(3));
	            String duration = ((String)((List)PhoneService.callLogEntries.get(i)).get(4));
	            String rec = ((String)((List)PhoneService.callLogEntries.get(i)).get(5));
	            String name = ((String)((List)PhoneService.callLogEntries.get(i)).get(0));
	            String number = ((String)((List)PhoneService.callLogEntries.get(i)).get(1));
	            String date = ((String)((List)PhoneService.callLogEntries.get(i)).get(2));
	            
	            // Null fields get defaults so the string calls below cannot throw; date defaults
	            // to "0" so it still parses as a number.
	            if (type == null) type = "";
	            if (duration == null) duration = "0";
	            if (rec == null) rec = "";
	            if (name == null) name = "";
	            if (number == null) number = "";
	            if (date == null) date = "0";
	            
	            // Type "0" gets the outgoing icon and "1" the incoming icon; "2", "3" and any
	            // other value get the missed icon.
	            if (type.equals("0"))
	                rowMap.put("call_type", R.drawable.icon_call_outgoing);
	            else if (type.equals("1"))
	                rowMap.put("call_type", R.drawable.icon_call_incoming);
	            else if (type.equals("2"))
	                rowMap.put("call_type", R.drawable.icon_call_missed);
	            else if (type.equals("3"))
	                rowMap.put("call_type", R.drawable.icon_call_missed);
	            else 
	                rowMap.put("call_type", R.drawable.icon_call_missed);
	
	            
	            
	            durationInt=0;
	            // Colons are removed before parsing, so "1:05" becomes 105 and "0:00" becomes 0;
	            // text that is not a number leaves durationInt at 0.
	            if (duration.length()>0) try {durationInt = Integer.parseInt(duration.replace(":", ""));} catch (Throwable pex) {}
	            // The recording button appears only when the call lasted and a path exists; for
	            // "0:00" the spacer image is used even if a path is present.
	            if (durationInt>0 && rec.length()>0)
	                rowMap.put("recording", R.drawable.btn_callrec);
	            else 
	                rowMap.put("recording", R.drawable.spacer);
	            
	            if (duration.length() > 0)
	                rowMap.put("duration", getResources().getString(R.string.call_duration)+" "+duration);
	            else 
	                rowMap.put("duration", "");
	            
	            
	            rowMap.put("name", name);
	            rowMap.put("number", number);
	            // A date that is not a number throws here; the outer catch ends the loop, so rows
	            // already added stay and the rest are missing.
	            rowMap.put("date", ""+AppUtil.timestampToDate(Long.parseLong(date.trim())));
	            callLogRows.add(rowMap);
	        }
        } catch (Throwable ex) {
            AppUtil.getInstance().logException(2,"calloglist populateList",ex);
        }
    }

    /**
     * Opens a two-item dialog for the entry at index, titled with its name: item 0 saves or edits
     * the contact, item 1 deletes the entry.
     */
    public final void showItemOptions(final int index) 
    {
        try {
            
            AlertDialog.Builder optionsDialog = new AlertDialog.Builder(this);
            optionsDialog.setTitle(  (String)((List)PhoneService.callLogEntries.get(index)).get(0)  );
            
            
            final CharSequence[] items = new CharSequence[2];
            
            String num =(String)((List)PhoneService.callLogEntries.get(index)).get(1);
            // An empty contact name for the number is treated as "not in contacts", which picks
            // the save label instead of the edit label.
            boolean newcontact = (Call.findContactName(num , false).length()<=0);
            
            if (newcontact) items[0] = (getResources().getString(R.string.calllog_save_to_ct)).trim();
            else items[0] = (getResources().getString(R.string.calllog_edit_ct)).trim();
            
            items[1] = getResources().getString(R.string.calllog_delete).trim();
            
            
            // The listener gets the labels, number and index so it can tell which choice was made
            // and act on that entry.
            optionsDialog.setItems(items, new CallLogItemOptionsListener(this,items,this,num,index));
            
            AlertDialog alert = optionsDialog.create();
            alert.show();
        } catch (Throwable ex) {
            AppUtil.getInstance().logException(2,"calloglist ListItemOptionsMenu",ex);
        }
    }
    
    /**
     * Asks for confirmation before the log is cleared; the work is done by the OK and Cancel
     * listeners, and the dialog can be cancelled with back.
     */
    public final void clearCallLog() 
    {
        try {
            String msg = getResources().getString(R.string.call_log_clear_msg);
            
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            
            builder.setCancelable(true);
            
            builder.setPositiveButton(getResources().getString(R.string.btn_ok), new ClearCallLogOkListener(this));
            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new ClearCallLogCancelListener(this));
            AlertDialog alert = builder.create();
            
            String title = getResources().getString(R.string.call_log_clear);
            
            alert.setTitle(title);
            alert.setIcon(R.drawable.icon_warning);
            alert.show();
        } catch (Throwable ex) {
            AppUtil.getInstance().logException(2,"calloglist ClearCallLog",ex);
        }
    }
    
    /**
     * Rebuilds the list from the current callLogEntries: the rows are cleared and the adapter is
     * set so the list shows empty, then the rows are filled and the adapter is set again.
     */
    public final void refreshList() 
    {
        try{
            
            CallLogAdapter listAdapter = new CallLogAdapter(this, callLogRows, R.layout.call_log_row,
                    new String[] {"call_type","name","number", "date","recording", "duration"},
                    new int[] {R.id.call_type,R.id.name,R.id.number, R.id.date,R.id.callrec, R.id.duration });  
            
            callLogRows.clear();
            setListAdapter(listAdapter);
                
                populateList();
                
                setListAdapter(listAdapter);
                registerForContextMenu(getListView());
                
                getListView().setTextFilterEnabled(false);
            
        } catch (Throwable ex) {
            AppUtil.getInstance().logException(2,"calloglist list refresh",ex);
        }
        
    }
    
    /**
     * First load of the list: marks the log as active, asks the running service to reload its
     * entries when refreshCallLogOnOpen is set, then fills the rows and attaches the adapter and
     * long-press handler.
     */
    public final void createCallLogList() 
    {
        
        try
	    {
            PhoneService.callLogActive=true;
            
            if(PhoneService.refreshCallLogOnOpen && PhoneService.activeService!=null)
            {
                // Runs before populateList so the rows are built from the reloaded entries.
                PhoneService.activeService.refreshCallLog();
            } 
            
            AppUtil.getInstance().writeLog("EVENT, calloglist created",5);
                
                CallLogAdapter listAdapter = new CallLogAdapter(this, callLogRows, R.layout.call_log_row,
                        new String[] {"call_type","name","number", "date","recording", "duration"},
                        new int[] {R.id.call_type,R.id.name,R.id.number, R.id.date,R.id.callrec, R.id.duration });  
                
                
                populateList();
                
                // The adapter is created before populateList but holds the same callLogRows
                // object, so it shows the rows appended after it was created.
                setListAdapter(listAdapter);
                registerForContextMenu(getListView());
                
                ListView lv = getListView();
                lv.setTextFilterEnabled(false);
                lv.setOnItemLongClickListener(new CallLogItemLongClickListener(this));
        }
        catch (Throwable ex) 
        {
            AppUtil.getInstance(). logException(2,"calloglist CreateCallLogList",ex);
        }
            
            
    }
    
    
    
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	try
        {
    	   super.onCreate(savedInstanceState);
    	    
    	    // Set before the window setup, so activeInstance is already set even if a later step
    	    // throws.
    	    activeInstance = this;
            
            AppUtil.getInstance().setWindowFeatures(this);
            this.setContentView(R.layout.call_log_list);
            AppUtil.getInstance().scheduleStatusBarHeight(this);
            AppUtil.setActivityScreenOrientation(this);            
            
    	    
    	    // The empty-state view is used by populateList; if the lookup fails it is null, and
    	    // populateList then stops in its catch.
    	    emptyView = (TextView)findViewById(R.id.call_log_empty);
        }
        catch (Throwable ex) 
        {
            AppUtil.getInstance().logException(2,"calloglist onCreate",ex);
        }
    }
    
    @Override
    protected void onResume() {
        try
        {
            super.onResume();
            
            PhoneService.callLogActive=true;
            
            AppUtil.getInstance().writeLog("EVENT, calloglist resumed",5);
            
            
            
            // Server address and port are read now, at resume time, and handed to the delayed load
            // task.
            final String ip = TabWidget.serverIp;
            final String port = TabWidget.serverPort;
            
            // The loading status is shown on the tab host only when it exists.
            if (TabWidget.instance!=null) TabWidget.instance.showStatus(getResources().getString(R.string.loading_callhistory), "EVENT");
              
            // the list is loaded after a short delay
            (new Handler()).postDelayed(new CallLogLoadTask(this, ip, port), 110);
        }
        catch (Throwable ex) 
        {
            AppUtil.getInstance().logException(2,"calloglist resume",ex);
        }
    }
    
    @Override
    protected void onPause()
    {
        try
        {
           super.onPause();
           
           PhoneService.callLogActive=true;
           
            AppUtil.getInstance().writeLog("EVENT, calloglist paused",5);
            
            PhoneService.callLogActive=false;
            
            // Uses contacts_row as its layout, but it is attached to an emptied list, so no rows
            // are drawn.
            CallLogAdapter listAdapter = new CallLogAdapter(this, callLogRows, R.layout.contacts_row,
                    new String[] {"call_type","name","number", "date","recording", "duration"},
                    new int[] {R.id.call_type,R.id.name,R.id.number,R.id.date,R.id.callrec, R.id.duration });
                    
                    //empty the call records list
                    callLogRows.clear();
                    
                    // Leaves the list empty while the activity is not in front; onResume loads it
                    // again through CallLogLoadTask.
                    setListAdapter(listAdapter);
             
            AppUtil.getInstance().writeLog("EVENT, calloglist destroyed",5);
            
        }
        catch (Throwable ex) 
        {
            AppUtil.getInstance().logException(2,"calloglist destroy",ex);
        }
        
    }
    
    @Override
    protected void onStop() 
    {
        try
        {
           super.onStop();
           
           // Marks the call log as not shown; onRestart and onResume set the flag to true again.
           PhoneService.callLogActive=false;
           
            AppUtil.getInstance().writeLog("EVENT, calloglist stopped",5);
        }
        catch (Throwable ex) 
        {
            AppUtil.getInstance().logException(2,"calloglist stop",ex);
        }
    }
    
    @Override
    protected void onRestart() {
        try
        {
           super.onRestart();
           
           PhoneService.callLogActive=true;
           
            AppUtil.getInstance().writeLog("EVENT, calloglist restarted",5);
        }
        catch (Throwable ex) 
        {
            AppUtil.getInstance().logException(2,"calloglist onRestart",ex);
        }
    
    
    }

    @Override
    protected void onDestroy() 
    {
        try
        {
            super.onDestroy();
            PhoneService.callLogActive=false;
            
            AppUtil.getInstance().writeLog("EVENT, calloglist destroyed",5);
        }
        catch (Throwable ex) 
        {
            AppUtil.getInstance().logException(2,"calloglist onDestroy",ex);
        }
    
        // Outside the try block, so the reference is cleared even if the calls above throw.
        activeInstance = null;
    }
    
    @Override
    public void onConfigurationChanged(Configuration conf) 
    {
        try
        {
            super.onConfigurationChanged(conf);
        }
        catch (Throwable ex) 
        {
            AppUtil.getInstance().logException(2,"calloglist onConfigurationChanged",ex);
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	try
        {
    		super.onListItemClick(l, v, position, id);
            AppUtil.getInstance().logMessage(4,"EVENT, calloglist onListItemClick");
    		
    		Intent intent = new Intent(this,CallLogDetails.class);
    		// The same position indexes callLogEntries, so the details screen gets the name,
    		// number, date and type of the tapped row.
    		intent.putExtra("name",(String)((List)PhoneService.callLogEntries.get(position)).get(0));
    		intent.putExtra("number", (String)((List)PhoneService.callLogEntries.get(position)).get(1));
    		intent.putExtra("date",(String)((List)PhoneService.callLogEntries.get(position)).get(2));
    		intent.putExtra("type", (String)((List)PhoneService.callLogEntries.get(position)).get(3));
            startActivity(intent);
    	}
    	catch (Throwable ex) 
        {
            // A failed lookup or launch is only logged; the click does nothing.
            AppUtil.getInstance().logException(3,"calloglist onListItemClick",ex);
        }
    	    	
    	
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) 
    {
        boolean ret = false;
        try
        {
            // When hosted inside a parent activity such as a tab host, menu handling is passed to
            // it; it returns false if an exception is thrown.
            if (getParent()!=null)
                ret = getParent().onMenuItemSelected(featureId, item);
            else 
                ret = super.onMenuItemSelected(featureId, item);
        }
        catch (Throwable ex)
        {
            AppUtil.getInstance().logException(3,"calloglist onMenuItemSelected",ex);
        }
        
        return ret;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Without a parent, true is returned with no items added.
    	if (getParent()!=null)
            return getParent().onCreateOptionsMenu(menu);
    	else return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        try 
        {
            // Only the first back-key event, not auto-repeats, shows the exit prompt on the tab
            // host; the key is still passed to super afterwards.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            {
                AppUtil.getInstance().logMessage(5,"EVENT, calloglist onKeyDown KEYCODE_BACK");
                
                if (TabWidget.instance!=null) AppUtil.getInstance().onExitAlert(TabWidget.instance,true);
            } 
            
            
            ret = super.onKeyDown(keyCode, event);
        } 
        catch (Throwable ex) 
        {
            AppUtil.getInstance().logException(2,"calloglist onKeyDown",ex);
        }
        
        return ret;
    }
    
    @Override
    public void onUserInteraction(){
        try {
            // Any touch or key on this screen updates the shared last-interaction time.
            PhoneService.lastUserInteractionTime = SipSettings.now();
        } 
        catch (Throwable ex) 
        {
            AppUtil.getInstance().logException(3, "calloglist onUserInteraction", ex);
        }
    }
    
}
