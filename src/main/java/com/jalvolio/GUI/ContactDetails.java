/*
 * Shows one contact's numbers in an Android activity and lets the user call, message, save, edit
 * or delete from there. Contact data lives in static fields: onCreate copies the intent extras
 * into them, while phoneNumbers and sipNumbers are read as they already stand. Every onResume
 * hides all twenty call/message rows and the save, edit and delete bars, then starts a
 * LoadPresenceTask bound to this activity; the public populateData rebuilds the rows, wires their
 * click listeners and asks the SIP engine for presence. A non-empty fromClass switches the screen
 * to a single bare number with a Save action instead of a stored contact with Edit and Delete.
 * startCallActivity, startChatActivity, saveContact and deleteContact finish this activity;
 * editContact does not.
 */
package com.jalvolio.GUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity whose lifecycle callbacks mostly catch Throwable and log it through AppUtil instead of
 * letting it reach the framework. Its static fields are shared by every instance and keep their
 * values after an instance is gone.
 */
public class ContactDetails extends Activity {
    /**
     * Static, so a later instance sees the previous values until its own onCreate overwrites them
     * from the extras.
     */
    public static String rawId = "";
    public static String contactName = "";
    /**
     * Package-private; it is sent as the id extra to Call and AddEditContact and passed to
     * AppUtil.deleteContact.
     */
    static String contactId = "";
    /** String[0] - number, String[1] - numbertype */
    public static String[][] phoneNumbers = null;
    /**
     * Only column 0 is read here; populateData lists these entries after the phone rows and labels
     * them SIP.
     */
    public static String[][] sipNumbers = null;
    /**
     * The single number used when fromClass is non-empty; it replaces the contact name in the
     * header and is the target of the Call, Message and Video menu items.
     */
    public static String number = "";
    /**
     * Any non-empty value selects single-number mode in the menu, in populateData and in the menu
     * actions; null and empty both select contact mode.
     */
    public static String fromClass = "";

    /**
     * Set in onCreate and cleared at the very end of onDestroy, outside its try, so it is cleared
     * even if the destroy logging throws.
     */
    public static ContactDetails current = null;

    public TextView nameView = null;

	/**
	 * Set to sms or chat before startChatActivity, which sends it as the action extra.
	 */
	public String chatAction = "";
	
	/**
	 * Built by the Call all menu item: the first non-empty entry goes to firstNumber and the rest
	 * are appended to otherNumbers with commas. These are instance fields and are not cleared
	 * before each build.
	 */
	String firstNumber = "";
	String otherNumbers = "";
    
    /**
     * At most one task is referenced at a time; onResume replaces it and onDestroy detaches it.
     */
    private LoadPresenceTask presenceTask = null;
    
    /**
     * Tick values from AppUtil.getTickCount of the last accepted callback and chat tap; a tap less
     * than 1000 ticks after the last accepted one is ignored.
     */
    long lastCallTime = 0;
    long lastChatTime = 0;

    /**
     * Menu item ids. They are compile-time constants, which lets onMenuItemSelected use them as
     * case labels, and each must stay distinct.
     */
    private final int menuEdit = 0;
    private final int menuDelete = 1;
    private final int menuSave = 10;
    private final int menuCall = 2;
    private final int menuMessage = 3;
    private final int menuVideoCall = 4;
    private final int menuCallAll = 5;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
		} catch (Throwable e) {
			AppUtil.getInstance().logException(3,"contactdetails onConfigurationChanged" , e);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
    	
    	try {

        super.onCreate(savedInstanceState);
    	
    	current=this;
    	    	    	
        // Window setup runs before setContentView, and the name view is looked up only after it,
        // since findViewById finds nothing before the layout is set.
        AppUtil.getInstance().setWindowFeatures(this);

    	setContentView(R.layout.contact_details);

		AppUtil.setActivityScreenOrientation(this);

    	AppUtil.getInstance().applyActivitySettings(this);
        
        PhoneService.MyForeground=true;
    	AppUtil.getInstance().writeLog("EVENT, contactdetails created",5);


        // getExtras returns null when the intent has no extras; the NullPointerException is caught
        // below, leaving the static fields with their previous values and the header unset.
        Bundle bundle = this.getIntent().getExtras();
        contactId = bundle.getString("contact_id");
        rawId = bundle.getString("id");
        contactName = bundle.getString("name");
        fromClass = bundle.getString("fromclass");
        number = bundle.getString("number");
        
        nameView = (TextView) findViewById(R.id.name);
        nameView.setText(contactName);
        
    	}
    	catch(Throwable e)
    	{
            AppUtil.getInstance().logException(2,"contactdetails create" , e);
    	}        
	}
    
    /**
     * The presence task is cancelled only when the activity is finishing; otherwise only its
     * activity field is cleared.
     */
    protected void onDestroy()
    {
    	try {
		super.onDestroy();
        // Only the destroy path sets MyForeground to false; create, pause, stop, restart and
        // resume all set it true.
        PhoneService.MyForeground=false;
        
        if(presenceTask!=null){presenceTask.activity=null;if(isFinishing()) {presenceTask.cancel(false);} }
        
    	AppUtil.getInstance().writeLog("EVENT, contactdetails destroyed",5);
    	} catch (Throwable e) {
            AppUtil.getInstance().logException(3,"contactdetails onDestroy" , e);
    	}  
        current=null;
    }
    
    protected void onPause()
    {
    	try {
		super.onPause();
        PhoneService.MyForeground=true;
    	AppUtil.getInstance().writeLog("EVENT, contactdetails paused",5);
    	} catch (Throwable e) {
            AppUtil.getInstance().logException(3,"contactdetails onPause" , e); 
    	}
    }
    
    protected void onStop()
    {
    	try {
        super.onStop();
        PhoneService.MyForeground=true;
    	AppUtil.getInstance().writeLog("EVENT, contactdetails stopped",5);
    	} catch (Throwable e) {
            AppUtil.getInstance().logException(3,"contactdetails onStop" , e);
    	}        
    }
    
    protected void onRestart()
    {
    	try {
    		super.onRestart();    		
    		PhoneService.MyForeground=true;
    		AppUtil.getInstance().writeLog("EVENT, contactdetails restarted",5);
    	} catch (Throwable e) {
            AppUtil.getInstance().logException(3,"contactdetails onRestart" , e);
    	}        
    }        
    
    protected void onResume()
    {
    	// super.onResume runs outside the try, so a failure there propagates to the framework.
    	super.onResume();
    	int i=0;
    	try{
            PhoneService.MyForeground=true;
        	AppUtil.getInstance().writeLog("EVENT, contactdetails resumed",5);
    	        	
    		// Slots 1 to 20 are found by resource name through AppUtil.getViewResId. If any one is
    		// missing, setVisibility throws, and the catch skips the rest of this method,
    		// including starting the presence task.
    		for (i=1;i<=20;i++)
    		{
    	        LinearLayout layoutcall =(LinearLayout)findViewById(AppUtil.getViewResId("layout_call_"+Integer.toString(i)));
    	        LinearLayout layoutmsg =(LinearLayout)findViewById(AppUtil.getViewResId("layout_message_"+Integer.toString(i)));
                
	            layoutcall.setVisibility(View.GONE);
	            layoutmsg.setVisibility(View.GONE);                              
    		}

    		
    		// The action bars start hidden; populateData reveals Save for a bare number, or Edit
    		// and Delete for a contact.
    		LinearLayout layoutsave =(LinearLayout)findViewById(R.id.layout_save);
    		LinearLayout layoutedit =(LinearLayout)findViewById(R.id.layout_edit);
    		LinearLayout layoutdelete =(LinearLayout)findViewById(R.id.layout_delete);
    		
    		layoutsave.setVisibility(View.GONE);
    		layoutedit.setVisibility(View.GONE);
    		layoutdelete.setVisibility(View.GONE);
    		
    		// A new task is started on every resume; the earlier one is detached and cancelled. It
    		// holds this activity through its activity field, which onDestroy clears.
    		if(presenceTask!=null){presenceTask.activity=null;presenceTask.cancel(false);}
    		presenceTask=new LoadPresenceTask();
    		presenceTask.activity=this;
    		presenceTask.execute(this);   		
                        
    	}
    	catch(Throwable e)
    	{
    		AppUtil.getInstance().logException(2, "contactdetails onResume", e);
    	}            	
    }
    
    /**
     * Returns true for every handled id, even when no number was available and nothing happened,
     * and false only if a Throwable escapes a case.
     */
    public boolean onMenuItemSelected(int featureId,MenuItem item)
    { 
    	try{
    	switch(item.getItemId())
		{
			case menuEdit:
			{
	            editContact();	            
	            return true;
			}
			case menuCall:
			{
	    		// Target choice, shared with Message and Video: the bare number in single-number
	    		// mode, otherwise the first phone entry, else the first SIP entry. If neither
	    		// array has entries, nothing starts.
	    		if (fromClass!=null && fromClass.length()>0)
	    		{
	            	startCallActivity(number,"",false);
	    		}
	    		else
	    		{
		            if (phoneNumbers!=null && phoneNumbers.length>0)
		            {
		            	startCallActivity(phoneNumbers[0][0],"",false);
		            }else 
                    if (sipNumbers!=null && sipNumbers.length>0)
                    {
                        startCallActivity(sipNumbers[0][0],"",false);
                    }		            
	    		}	            
	            return true;
			}
			
			case menuMessage:
			{
	    		if (fromClass!=null && fromClass.length()>0)
	    		{
	            	startChat(number);
	    		}
	    		else
	    		{
		            if (phoneNumbers!=null && phoneNumbers.length>0)
		            {
		            	startChat(phoneNumbers[0][0]);
		            }
                    else 
                    if (sipNumbers!=null && sipNumbers.length>0)
                    {
                        startChat(sipNumbers[0][0]);
                    }
		            
	    		}	            
	            return true;
			}

            case menuVideoCall:
            {
                if (fromClass!=null && fromClass.length()>0)
                {
                    startCallActivity(number,"",true);
                }
                else
                {
                    if (phoneNumbers!=null && phoneNumbers.length>0)
                    {
                        startCallActivity(phoneNumbers[0][0],"",true);
                    }
                    else 
                    if (sipNumbers!=null && sipNumbers.length>0)
                    {
                        startCallActivity(sipNumbers[0][0],"",true);
                    }                    
                }             
                return true;
            }

			case menuDelete:
			{
	            deleteContactAlert();	            
	            return true;
			}
			case menuSave:
			{
				saveContact();	            
	            return true;
			}
            
			case menuCallAll:
			{
                try {
                // Distinct numbers are counted by their normalized form, as in hasMultipleNumbers,
                // so 06-30-123 and 630123 both become 630123 and count once.
                List<String> strNumbers=new ArrayList<String>();
                
                if (phoneNumbers!=null && phoneNumbers.length>0)
                {
                    for (int i=0;i<phoneNumbers.length;i++)
                    {
                        String strP=stripPhoneNumber(phoneNumbers[i][0]);
                        boolean bFound=false;
                        for (int n=0;n<strNumbers.size();n++)
                        {
                            if(strNumbers.get(n).equals(strP)){bFound=true;break;}
                        }
                        if(!bFound)strNumbers.add(strP);
                    }
                }
                
                if (sipNumbers!=null && sipNumbers.length>0)
                {
                    for (int i=0;i<sipNumbers.length;i++)
                    {
                        String strP=stripPhoneNumber(sipNumbers[i][0]);
                        boolean bFound=false;
                        for (int n=0;n<strNumbers.size();n++)
                        {
                            if(strNumbers.get(n).equals(strP)){bFound=true;break;}
                        }
                        if(!bFound)strNumbers.add(strP);
                    }
                }

                // Acts only with at least two distinct numbers; otherwise the item does nothing.
                // The list sent on is built from the raw entries, so duplicates dropped for the
                // count are still included.
                if (strNumbers.size()>1)
                {
                    AppUtil.getInstance().logMessage(5,"EVENT, contactdetails PopulateData layoutcall onclick");                    
                                                        
                    if (phoneNumbers!=null && phoneNumbers.length>0)
                    {
                        for (int i=0;i<phoneNumbers.length;i++)
                        {
                            if(firstNumber.length()<=0){firstNumber=phoneNumbers[i][0];}else{otherNumbers+=phoneNumbers[i][0]+",";}
                        }
                    }
                    
                    if (sipNumbers!=null && sipNumbers.length>0)
                    {
                        for (int i=0;i<sipNumbers.length;i++)
                        {
                            if(firstNumber.length()<=0){firstNumber=sipNumbers[i][0];}else{otherNumbers+=sipNumbers[i][0]+",";}
                        }
                    }
                    // Drops the trailing comma. With phone entries 123 and 456 and SIP entry 789,
                    // firstNumber is 123 and otherNumbers goes from 456,789, to 456,789.
                    otherNumbers=otherNumbers.substring(0, otherNumbers.length()-1);
                    
                    // startCallActivity finishes this activity, so nothing after the call runs on
                    // a visible screen.
                    startCallActivity(firstNumber,otherNumbers,false);                                       
                }
                } catch (Throwable e) {
                    AppUtil.getInstance().logException(2,"contactdetails CallAll" , e);
                }                  
                                                                                             
                return true;
            }            
        default:
			return super.onMenuItemSelected(featureId, item);
		}
    	}
    	catch(Throwable e)
    	{
    		AppUtil.getInstance().logException(3,"contactdetails onMenuItemSelected" , e);
    	}
    	return false;
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
		// The menu is rebuilt from scratch before each display, so it follows the current static
		// arrays and fromClass.
		super.onPrepareOptionsMenu(menu);
		try {
			menu.clear();

			if (fromClass!=null && fromClass.length()>0)
			{
	            menu.add(0, menuSave, 0, R.string.add_edit_ct_save).setIcon(R.drawable.icon_save);
			}
			else
			{
				menu.add(0, menuEdit, 0, R.string.menu_edit_contact).setIcon(
						R.drawable.icon_edit);

				menu.add(0, menuDelete, 0, R.string.menu_delete_contact).setIcon(
						R.drawable.icon_delete);
			}
            
            // Counts raw entries of both arrays, empty ones included. Call, Message and Video
            // appear only for exactly one entry; with two or more, only Call all can appear, and
            // only if the entries differ after normalization.
            int i=0;
            
            if (phoneNumbers!=null){i+=phoneNumbers.length;}
            if (sipNumbers!=null){i+=sipNumbers.length;}
            
            if(i==1)
            {
                menu.add(0, menuCall, 0, R.string.menu_call).setIcon(R.drawable.icon_callaccess);
                menu.add(0, menuMessage, 0, R.string.menu_message).setIcon(R.drawable.menu_icon_chat);
                // Video is offered only when AppUtil.videoPriority returns more than -12.
                if (AppUtil.getInstance().videoPriority(this)>-12) {menu.add(0, menuVideoCall, 0, R.string.menu_videocall).setIcon(R.drawable.menu_icon_video);}
            }
            
            if (hasMultipleNumbers())
            {
                menu.add(0,menuCallAll, 0, R.string.call_all).setIcon(R.drawable.icon_callall);           
            }
		
		} catch (Throwable e) {
            AppUtil.getInstance().logException(3,"contactdetails onCreateOptionsMenu" , e);
            // Returning false from onPrepareOptionsMenu keeps the menu from being shown.
            return false;
		}
        return true;
    }     
    
    /**
     * Fills the header and the rows from the static fields. Listeners are attached to all twenty
     * call and message rows and the three action bars on every run, whatever rows end up visible;
     * rows hidden by onResume stay hidden unless shown below.
     */
    public final void populateData() 
    {
        
        try {        
        int i=0;
        
        if (fromClass!=null && fromClass.length()>0)
        {
            nameView.setText(number);
        }else
        {
            nameView.setText(contactName);
        }
        
        LinearLayout layoutsave =(LinearLayout)findViewById(R.id.layout_save);
        LinearLayout layoutedit =(LinearLayout)findViewById(R.id.layout_edit);
        LinearLayout layoutdelete =(LinearLayout)findViewById(R.id.layout_delete);
        
        layoutsave.setOnClickListener(new SaveClickListener(this));
        layoutedit.setOnClickListener(new EditClickListener(this));
        layoutdelete.setOnClickListener(new DeleteClickListener(this));
        
        LinearLayout layoutcall1 =(LinearLayout)findViewById(R.id.layout_call_1);
        LinearLayout layoutcall2 =(LinearLayout)findViewById(R.id.layout_call_2);
        LinearLayout layoutcall3 =(LinearLayout)findViewById(R.id.layout_call_3);
        LinearLayout layoutcall4 =(LinearLayout)findViewById(R.id.layout_call_4);
        LinearLayout layoutcall5 =(LinearLayout)findViewById(R.id.layout_call_5);
        LinearLayout layoutcall6 =(LinearLayout)findViewById(R.id.layout_call_6);
        LinearLayout layoutcall7 =(LinearLayout)findViewById(R.id.layout_call_7);
        LinearLayout layoutcall8 =(LinearLayout)findViewById(R.id.layout_call_8);
        LinearLayout layoutcall9 =(LinearLayout)findViewById(R.id.layout_call_9);
        LinearLayout layoutcall10 =(LinearLayout)findViewById(R.id.layout_call_10);
        LinearLayout layoutcall11 =(LinearLayout)findViewById(R.id.layout_call_11);
        LinearLayout layoutcall12 =(LinearLayout)findViewById(R.id.layout_call_12);
        LinearLayout layoutcall13 =(LinearLayout)findViewById(R.id.layout_call_13);
        LinearLayout layoutcall14 =(LinearLayout)findViewById(R.id.layout_call_14);
        LinearLayout layoutcall15 =(LinearLayout)findViewById(R.id.layout_call_15);
        LinearLayout layoutcall16 =(LinearLayout)findViewById(R.id.layout_call_16);
        LinearLayout layoutcall17 =(LinearLayout)findViewById(R.id.layout_call_17);
        LinearLayout layoutcall18 =(LinearLayout)findViewById(R.id.layout_call_18);
        LinearLayout layoutcall19 =(LinearLayout)findViewById(R.id.layout_call_19);
        LinearLayout layoutcall20 =(LinearLayout)findViewById(R.id.layout_call_20);
        
        LinearLayout layoutmsg1 =(LinearLayout)findViewById(R.id.layout_message_1);
        LinearLayout layoutmsg2 =(LinearLayout)findViewById(R.id.layout_message_2);
        LinearLayout layoutmsg3 =(LinearLayout)findViewById(R.id.layout_message_3);
        LinearLayout layoutmsg4 =(LinearLayout)findViewById(R.id.layout_message_4);
        LinearLayout layoutmsg5 =(LinearLayout)findViewById(R.id.layout_message_5);
        LinearLayout layoutmsg6 =(LinearLayout)findViewById(R.id.layout_message_6);
        LinearLayout layoutmsg7 =(LinearLayout)findViewById(R.id.layout_message_7);
        LinearLayout layoutmsg8 =(LinearLayout)findViewById(R.id.layout_message_8);
        LinearLayout layoutmsg9 =(LinearLayout)findViewById(R.id.layout_message_9);
        LinearLayout layoutmsg10 =(LinearLayout)findViewById(R.id.layout_message_10);
        LinearLayout layoutmsg11 =(LinearLayout)findViewById(R.id.layout_message_11);
        LinearLayout layoutmsg12 =(LinearLayout)findViewById(R.id.layout_message_12);
        LinearLayout layoutmsg13 =(LinearLayout)findViewById(R.id.layout_message_13);
        LinearLayout layoutmsg14 =(LinearLayout)findViewById(R.id.layout_message_14);
        LinearLayout layoutmsg15 =(LinearLayout)findViewById(R.id.layout_message_15);
        LinearLayout layoutmsg16 =(LinearLayout)findViewById(R.id.layout_message_16);
        LinearLayout layoutmsg17 =(LinearLayout)findViewById(R.id.layout_message_17);
        LinearLayout layoutmsg18 =(LinearLayout)findViewById(R.id.layout_message_18);
        LinearLayout layoutmsg19 =(LinearLayout)findViewById(R.id.layout_message_19);
        LinearLayout layoutmsg20 =(LinearLayout)findViewById(R.id.layout_message_20);
        
        layoutcall1.setOnClickListener(new CallSlot1ClickListener(this));
        layoutcall2.setOnClickListener(new CallSlot2ClickListener(this));
        layoutcall3.setOnClickListener(new CallSlot3ClickListener(this));
        layoutcall4.setOnClickListener(new CallSlot4ClickListener(this));
        layoutcall5.setOnClickListener(new CallSlot5ClickListener(this));
        layoutcall6.setOnClickListener(new CallSlot6ClickListener(this));
        layoutcall7.setOnClickListener(new CallSlot7ClickListener(this));
        layoutcall8.setOnClickListener(new CallSlot8ClickListener(this));
        layoutcall9.setOnClickListener(new CallSlot9ClickListener(this));
        layoutcall10.setOnClickListener(new CallSlot10ClickListener(this));
        layoutcall11.setOnClickListener(new CallSlot11ClickListener(this));
        layoutcall12.setOnClickListener(new CallSlot12ClickListener(this));
        layoutcall13.setOnClickListener(new CallSlot13ClickListener(this));
        layoutcall14.setOnClickListener(new CallSlot14ClickListener(this));
        layoutcall15.setOnClickListener(new CallSlot15ClickListener(this));
        layoutcall16.setOnClickListener(new CallSlot16ClickListener(this));
        layoutcall17.setOnClickListener(new CallSlot17ClickListener(this));
        layoutcall18.setOnClickListener(new CallSlot18ClickListener(this));
        layoutcall19.setOnClickListener(new CallSlot19ClickListener(this));
        layoutcall20.setOnClickListener(new CallSlot20ClickListener(this));
        
        layoutmsg1.setOnClickListener(new MessageSlot1ClickListener(this));
        layoutmsg2.setOnClickListener(new MessageSlot2ClickListener(this));
        layoutmsg3.setOnClickListener(new MessageSlot3ClickListener(this));
        layoutmsg4.setOnClickListener(new MessageSlot4ClickListener(this));
        layoutmsg5.setOnClickListener(new MessageSlot5ClickListener(this));
        layoutmsg6.setOnClickListener(new MessageSlot6ClickListener(this));
        layoutmsg7.setOnClickListener(new MessageSlot7ClickListener(this));
        layoutmsg8.setOnClickListener(new MessageSlot8ClickListener(this));
        layoutmsg9.setOnClickListener(new MessageSlot9ClickListener(this));
        layoutmsg10.setOnClickListener(new MessageSlot10ClickListener(this));
        layoutmsg11.setOnClickListener(new MessageSlot11ClickListener(this));
        layoutmsg12.setOnClickListener(new MessageSlot12ClickListener(this));
        layoutmsg13.setOnClickListener(new MessageSlot13ClickListener(this));
        layoutmsg14.setOnClickListener(new MessageSlot14ClickListener(this));
        layoutmsg15.setOnClickListener(new MessageSlot15ClickListener(this));
        layoutmsg16.setOnClickListener(new MessageSlot16ClickListener(this));
        layoutmsg17.setOnClickListener(new MessageSlot17ClickListener(this));
        layoutmsg18.setOnClickListener(new MessageSlot18ClickListener(this));
        layoutmsg19.setOnClickListener(new MessageSlot19ClickListener(this));
        layoutmsg20.setOnClickListener(new MessageSlot20ClickListener(this));        
            
        // i is the 1-based view slot being filled
        i=1;
        // Single-number mode uses only slot 1, labelled other, plus the Save bar.
        if (fromClass!=null && fromClass.length()>0)
        {

            TextView type=(TextView)findViewById(R.id.type_1);
            TextView datacall=(TextView)findViewById(R.id.data_call_1);
            TextView datamsg=(TextView)findViewById(R.id.data_message_1);
            
            type.setText(getResources().getString(R.string.type_other));
            datacall.setText(number);
            datamsg.setText(number);
            
            layoutcall1.setVisibility(View.VISIBLE);
            layoutmsg1.setVisibility(View.VISIBLE);
            layoutsave.setVisibility(View.VISIBLE);
            
            if (SipSettings.presenceMode>0)
            {
                ImageView presencecall=(ImageView)findViewById(R.id.presence_call_1);
                ImageView presencemsg=(ImageView)findViewById(R.id.presence_msg_1);
                
                // presenceMap is looked up by the number as given. Values 0 to 3 map to offline,
                // idle, away and available; another non-empty value leaves both icons as they
                // were; a missing or empty value blanks them with the spacer.
                String presence=PhoneService.presenceMap.get(number);
                if (presence!=null && presence.length()>0)
                {
                    if (presence.equals("0"))
                    {
                        presencecall.setImageResource(R.drawable.presence_offline);
                        presencemsg.setImageResource(R.drawable.presence_offline);
                    }
                    else if (presence.equals("1"))
                    {
                        presencecall.setImageResource(R.drawable.presence_idle);
                        presencemsg.setImageResource(R.drawable.presence_idle);
                    }
                    else if (presence.equals("2"))
                    {
                        presencecall.setImageResource(R.drawable.presence_away);
                        presencemsg.setImageResource(R.drawable.presence_away);
                    }
                    else if (presence.equals("3"))
                    {
                        presencecall.setImageResource(R.drawable.presence_available);
                        presencemsg.setImageResource(R.drawable.presence_available);
                    }                               
                }else
                {
                    presencecall.setImageResource(R.drawable.spacer);
                    presencemsg.setImageResource(R.drawable.spacer);
                }
            }

        }
        else
        {        
            // Contact mode shows Edit and Delete and then fills slots in order, phone entries
            // first.
            layoutedit.setVisibility(View.VISIBLE);
            layoutdelete.setVisibility(View.VISIBLE);
                
            String strpresence="";
            
            if (phoneNumbers!=null && phoneNumbers.length>0)
            {
                for (int idx=0;idx<phoneNumbers.length;idx++)
                {
                    // Null or empty entries are skipped without using a slot, so the filled slots
                    // stay contiguous from 1.
                    if (phoneNumbers[idx][0]!=null && phoneNumbers[idx][0].length()>0)
                    {    
	                    LinearLayout layoutcalls =(LinearLayout)findViewById(AppUtil.getViewResId("layout_call_"+Integer.toString(i)));
	                    LinearLayout layoutmsgs =(LinearLayout)findViewById(AppUtil.getViewResId("layout_message_"+Integer.toString(i)));
	                    TextView types=(TextView)findViewById(AppUtil.getViewResId("type_"+Integer.toString(i)));
	                    TextView datacalls=(TextView)findViewById(AppUtil.getViewResId("data_call_"+Integer.toString(i)));
	                    TextView datamsgs=(TextView)findViewById(AppUtil.getViewResId("data_message_"+Integer.toString(i)));
	                    
	                    layoutcalls.setVisibility(View.VISIBLE);
	                    layoutmsgs.setVisibility(View.VISIBLE);
	                    
	                    String strType="0";
	                    try {
	                    	// A null type or non-numeric text throws; the catch logs it at level 4
	                    	// and labels the row other. The first matching constant wins, which
	                    	// matters when several share a value, such as 0 after failed
	                    	// reflection.
	                    	strType=phoneNumbers[idx][1].trim();
	                        if (Integer.parseInt(strType)==phoneTypeHome){types.setText(getResources().getString(R.string.type_home));}
	                        else if (Integer.parseInt(strType)==phoneTypeMobile){types.setText(getResources().getString(R.string.type_mobile));}
	                        else if (Integer.parseInt(strType)==phoneTypeWork){types.setText(getResources().getString(R.string.type_work));}
	                        else if (Integer.parseInt(strType)==phoneTypeOther){types.setText(getResources().getString(R.string.type_other));}
	                        else if (Integer.parseInt(strType)==phoneTypeFaxHome){types.setText(getResources().getString(R.string.type_fax_home));}
	                        else if (Integer.parseInt(strType)==phoneTypeFaxWork){types.setText(getResources().getString(R.string.type_fax_work));}
	                        else if (Integer.parseInt(strType)==phoneTypePager){types.setText(getResources().getString(R.string.type_pager));}
	                        else{types.setText(getResources().getString(R.string.type_other));}
	                    } catch (Throwable e) {
                            AppUtil.getInstance().logException(4,"contactdetails PopulateData catch on String to int type conversion" , e);
	                    	types.setText(getResources().getString(R.string.type_other));
	                    }                    
	                                        
	                    datacalls.setText(phoneNumbers[idx][0]);
	                    datamsgs.setText(phoneNumbers[idx][0]);
	                    
	                    String num=phoneNumbers[idx][0];
	                    
	                    // strpresence is a comma-separated list of numbers to query. A number is
	                    // added only if indexOf does not already find it as an entry of the list.
	                    if (num!=null && num.length()>0 && (","+strpresence+",").indexOf(","+num+",")<0)
	                    {
	                        if (strpresence.length()>0){strpresence+=",";}
	                        strpresence+=num;
	                    }
                    
	                    i++;
	                    // Filling stops once the slot counter passes 20. The SIP loop below
	                    // continues from the same counter, so SIP rows follow the phone rows.
	                    if (i>20) break;
                    }
                }
            }
            
            if (sipNumbers!=null && sipNumbers.length>0)
            {
                // The i<=20 check keeps SIP rows from starting once the phone rows have used all
                // twenty slots.
                for (int idx=0;idx<sipNumbers.length && i<=20;idx++)
                {
                    if (sipNumbers[idx][0]!=null && sipNumbers[idx][0].length()>0)
                    {    
                        LinearLayout layoutcalls =(LinearLayout)findViewById(AppUtil.getViewResId("layout_call_"+Integer.toString(i)));
                        LinearLayout layoutmsgs =(LinearLayout)findViewById(AppUtil.getViewResId("layout_message_"+Integer.toString(i)));
                        TextView types=(TextView)findViewById(AppUtil.getViewResId("type_"+Integer.toString(i)));
                        TextView datacalls=(TextView)findViewById(AppUtil.getViewResId("data_call_"+Integer.toString(i)));
                        TextView datamsgs=(TextView)findViewById(AppUtil.getViewResId("data_message_"+Integer.toString(i)));                
                    
                        layoutcalls.setVisibility(View.VISIBLE);
                        layoutmsgs.setVisibility(View.VISIBLE);
                    
                        // SIP rows always get the SIP label; column 1 of sipNumbers is not read.
                        types.setText(getResources().getString(R.string.type_sip));
                                            
                        datacalls.setText(sipNumbers[idx][0]);
                        datamsgs.setText(sipNumbers[idx][0]);
                        
                        String num=sipNumbers[idx][0];
                        
                        if (num!=null && num.length()>0 && (","+strpresence+",").indexOf(","+num+",")<0)
                        {
                            if (strpresence.length()>0){strpresence+=",";}
                            strpresence+=num;
                        }                    
                    
                        i++;
                        if (i>20) break;
                    }
                }
            }
            
            // Presence is queried once for all shown numbers, only in contact mode, and only when
            // presence is enabled and the SIP engine exists. Dashes and parentheses are removed
            // first, so 555-0100,(06)123 is sent as 5550100,06123.
            if (SipSettings.presenceMode>0 && strpresence.length()>0)
            {
                String str=strpresence.replace("-", "");
                str=str.replace("(", "");str=str.replace(")", "");
                if (PhoneService.activeService!=null && PhoneService.activeService.sipStack!=null && PhoneService.activeService.sipStack.engine!=null)
                {
                    PhoneService.activeService.sipStack.engine.checkPresence(str);
                    AppUtil.getInstance().logMessage(3,"EVENT, contactdetails API_CheckPresence");
                    
                }
            }
        }

        } catch (Throwable e) {
            AppUtil.getInstance().logException(2,"contactdetails PopulateData create" , e);
        }
        
    }    
        
    public void onUserInteraction()
    {
    	try {
    		// Records the tick of every touch, key or trackball event delivered to this activity.
    		PhoneService.lastUserInteractionTime=SipSettings.getTickCount();
    	} catch (Throwable e) {
            AppUtil.getInstance().logException(3,"contactdetails onUserInteraction" , e);
    	}           
    }

    /**
     * Android phone type codes compared against column 1 of phoneNumbers; they are filled once,
     * when the class is loaded, by the static block below.
     */
    private static int phoneTypeHome = 0;
    private static int phoneTypeMobile = 0;
    private static int phoneTypeWork = 0;
    private static int phoneTypeOther = 0;
    private static int phoneTypeFaxHome = 0;
    private static int phoneTypeFaxWork = 0;
    private static int phoneTypePager = 0;
    
    // phone type constants are read by reflection on newer APIs, older APIs use fixed values
    static
    {
    	// On SDK 5 and up the values come from ContactsContract.CommonDataKinds.Phone by
    	// reflection, so the class still loads on older releases that lack it. If a lookup fails,
    	// that field and the ones after it stay 0.
    	if (Build.VERSION.SDK_INT >= 5)
    	{
    		try 
    		{
    			Class<?> phoneClass = Class.forName( "android.provider.ContactsContract$CommonDataKinds$Phone" );    			
                phoneTypeHome = (Integer) phoneClass.getField( "TYPE_HOME" ).get(phoneClass);
                phoneTypeMobile = (Integer) phoneClass.getField( "TYPE_MOBILE" ).get(phoneClass);
                phoneTypeWork = (Integer) phoneClass.getField( "TYPE_WORK" ).get(phoneClass);
                phoneTypeOther = (Integer) phoneClass.getField( "TYPE_OTHER" ).get(phoneClass);
                phoneTypeFaxHome = (Integer) phoneClass.getField( "TYPE_FAX_HOME" ).get(phoneClass);
                phoneTypeFaxWork = (Integer) phoneClass.getField( "TYPE_FAX_WORK" ).get(phoneClass);
                phoneTypePager = (Integer) phoneClass.getField( "TYPE_PAGER" ).get(phoneClass);
            }
    		catch ( Throwable e )
    		{
                    AppUtil.getInstance().logMessage(3,"ERROR, contactdetails Throwable at contacts class loader: " + e.toString());
    		}
    	}
    	else
    	{
    		// Fixed codes used on releases before SDK 5.
    		phoneTypeHome = 1;
    		phoneTypeMobile = 2;
    		phoneTypeWork = 3;
    		phoneTypeOther = 7;
    		phoneTypeFaxHome = 5;
    		phoneTypeFaxWork = 4;
    		phoneTypePager = 6;    		
    	}
    }

	// Build type of choose chat or sms dialog/popup
	public final void startChat(String number)
	{
		try {
			// Taps closer than 1000 ticks to the last accepted one are dropped; the timestamp is
			// taken before any dialog or activity starts.
			if (AppUtil.getTickCount() - lastChatTime >= 1000) {
				lastChatTime = AppUtil.getTickCount();
				AppUtil.getInstance().logMessage(3,"EVENT, contactdetails StartChat onclick");

				int indexPlus = 0;
				String num = AppUtil.stripSpecialChar(number);

				// Routing: chat whenever chat/SMS is off or smsSetting is empty; otherwise
				// chatMode 1 forces sms, 2 forces chat, and 0 asks only for phone-like numbers.
				// Any other chatMode starts nothing.
				if (SipSettings.chatSmsEnabled) {
					if (BrandConfig.smsSetting != null
							&& BrandConfig.smsSetting.length() > 0) {
						if (BrandConfig.chatMode.equals("1")) {
							// 1 -> sms
							chatAction = "sms";
							startChatActivity(num);
						} else if (BrandConfig.chatMode.equals("2")) {
							// 2 -> chat
							chatAction = "chat";
							startChatActivity(num);
						} else if (BrandConfig.chatMode.equals("0")) {
							String numToCheck = num;
							// Only the text after the first plus sign is checked. For num +3612345
							// the check sees 3612345, seven digits, which matches the
							// six-to-twenty digits-or-spaces pattern and shows the dialog; an
							// address containing letters goes straight to chat.
							if (num.indexOf("+") >= 0) {
								indexPlus = num.indexOf("+");
								numToCheck = num.substring(indexPlus + 1,
										num.length());
							}

							if (numToCheck.matches("^[0-9 ]{6,20}$")) {
								// phone number: let the user choose chat or sms
								try {
									String title = getResources()
											.getString(R.string.chat_sms_title);

									AlertDialog.Builder builder = new AlertDialog.Builder(
											this);

									LayoutInflater inflater = (LayoutInflater) this
											.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									// The dialog layout is inflated with root_layout as the
									// parent, and the button listeners are attached after show;
									// each listener receives num and the dialog.
									View layout = inflater.inflate(
											R.layout.adialog_chat_sms,
											(ViewGroup) findViewById(R.id.root_layout));

									Button chat = (Button) layout
											.findViewById(R.id.btn_chat);
									Button sms = (Button) layout
											.findViewById(R.id.btn_sms);

									builder.setView(layout);
									AlertDialog myDialog = builder.create();

									myDialog.setTitle(title);
									myDialog.setIcon(R.drawable.dropdown);

									// Display the dialog
									myDialog.show();

									// set logic for chat button
									chat.setOnClickListener(new ChatButtonListener(
											this, num, myDialog));

									// set logic for sms button
									sms.setOnClickListener(new SmsButtonListener(
											this, num, myDialog));

								} catch (Throwable e) {
									AppUtil.getInstance()
											.logException(2,
													"contactdetails ChooseChatOrSms",
													e);
								}

							} else {
								// not a phone number
								chatAction = "chat";
								startChatActivity(num);
							}
						}
					} else {
						chatAction = "chat";
						startChatActivity(num);
					}  
				
				} else {
					chatAction = "chat";
					startChatActivity(num);
				}
			}
		} catch (Throwable e) {
			AppUtil.getInstance().logException(
					2, "contactdetails StartChat", e);
		}
	}
	
	
	public final void startCallActivity(String call, String morenumbers, boolean isvideocall)
	{
        try {   
            // Marks an outgoing call 100 ticks ahead of now before the Call activity starts.
            PhoneService.lastOutgoingCallTime=SipSettings.getTickCount() +100L;
            
            AppUtil.getInstance().logMessage(4,"EVENT, contactdetails StartCallActivity called");            

    	    // The number is cleaned by AppUtil.stripSpecialChar, while morenumbers goes on as
    	    // given; isvideocall is sent as the string true or false, not as a boolean.
    	    String number=AppUtil.stripSpecialChar(call);
    	    Intent intent = new Intent(this, Call.class);    
            intent.putExtra("number", number);
            intent.putExtra("morenumbers", morenumbers);
            intent.putExtra("name",contactName);
            intent.putExtra("id",contactId);
            intent.putExtra("type","outgoing");
            if(isvideocall){intent.putExtra("isvideocall", "true");} else {intent.putExtra("isvideocall", "false");}
            startActivity(intent);
            
            // This activity finishes after launching the call, so Back from the call does not
            // return here.
            finish();
            
        } catch (Throwable e) {
                AppUtil.getInstance().logException(2,"contactdetails StartCallActivity" , e);
        }          
	}

	// normalizes a number so that duplicates can be detected
	private static String stripPhoneNumber(String strphone)
	{
		// Null or empty input returns an empty string.
		String s="";
		try {
			if(strphone!=null && strphone.length()>0)
			{
				s=strphone;
				
				s=s.replace("-", "");
				s=s.replace(" ", "");
				s=s.replace("(", "");
				s=s.replace(")", "");
				s=s.replace("+", "");
				s=s.replace("#", "");
				// Dropping 00 first and then a single 0 turns 0036123 into 36123 and 000123 into
				// 123.
				if(s.indexOf("00")==0){s=s.substring(2, s.length());}
				if(s.indexOf("0")==0){s=s.substring(1, s.length());}
				// After the separators, a leading "00" and then one leading "0" are removed.
				// Example: "+36 (1) 234-5678" becomes "3612345678"; "06-30-123" becomes "630123".
				return s;
			}
		} catch (Throwable e) {
			// An error is logged and the value stripped so far is returned.
			AppUtil.getInstance().logException(2,"contactdetails StripPhone" , e);
		}
		return s;
	}

	/**
	 * True when the two arrays together hold more than one distinct normalized number. Null or
	 * empty entries normalize to an empty string and count as one distinct value, so one number
	 * plus one empty entry counts as two.
	 */
	private static boolean hasMultipleNumbers()
	{
		try {
			boolean bFound=false;
			List<String> strNumbers=new ArrayList<String>();
			
			if (phoneNumbers!=null && phoneNumbers.length>0)
			{
				for (int i=0;i<phoneNumbers.length;i++)
				{
                    String strP=stripPhoneNumber(phoneNumbers[i][0]);
					bFound=false;
					for (int n=0;n<strNumbers.size();n++)
					{
						if(strNumbers.get(n).equals(strP)){bFound=true;break;}
					}
					if(bFound==false)strNumbers.add(strP);
				}
			}
			
			if (sipNumbers!=null && sipNumbers.length>0)
			{
				for (int i=0;i<sipNumbers.length;i++)
				{
                    String strP=stripPhoneNumber(sipNumbers[i][0]);
					bFound=false;
					for (int n=0;n<strNumbers.size();n++)
					{
						if(strNumbers.get(n).equals(strP)){bFound=true;break;}
					}
					if(bFound==false)strNumbers.add(strP);
				}
			}
			
			if(strNumbers.size()>1){return true;}
			
			
		} catch (Throwable e) {
			AppUtil.getInstance().logException(2,"contactdetails DisplayCallAll" , e);
		}
		return false;
	}	

	public final void handleCallback(String number)
	{
		try {
		// Chooses between a direct call and a callback. When neither callbackNumber (at least 4
		// characters) nor callbackServer (at least 2) is set, every accepted tap calls directly.
		if (AppUtil.getTickCount() - lastCallTime >= 1000)
		{
			lastCallTime=AppUtil.getTickCount();
			AppUtil.getInstance().logMessage(5,"EVENT, contactdetails HadleCallback onclick");
			if (BrandConfig.callbackNumber!=null && BrandConfig.callbackNumber.length()>=4 || BrandConfig.callbackServer!=null && BrandConfig.callbackServer.length()>=2){
				// callMode 0 calls directly; 1 calls on Wi-Fi, uses a callback when offline and
				// otherwise asks; 2 uses a callback only when offline and does nothing online; 3
				// calls on Wi-Fi, else uses a callback; 4 always uses a callback; any other value
				// calls directly. Callbacks do nothing when Phone.instance is null.
				if (BrandConfig.callMode.equals("0"))
				{
					// sip
					startCallActivity(number,"",false);
				}
				else if (BrandConfig.callMode.equals("1"))
				{
					// callback or call
					
					if (AppUtil.isWifiConnected(this))
					{
						// if wifi
						startCallActivity(number,"",false);
					}
					else
					{
						if(!AppUtil.isOnline())
						{
							// no internet
							if (Phone.instance!=null){Phone.instance.startCallback(number,this);}
						}
						else
						{
							// if internet
						    AlertDialog.Builder builder = new AlertDialog.Builder(this);
						    builder.setTitle(getResources().getString(R.string.callback_msg2));
						    // The two items are the call methods; CallMethodChooserListener gets
						    // the chosen index together with the number.
						    builder.setItems(new CharSequence[]
						            {getResources().getString(R.string.call_method_1), getResources().getString(R.string.call_method_2)},
						    new CallMethodChooserListener(this, number)
						    );
						    
						    AlertDialog alert = builder.create();
						    alert.show();

						}
		
					}
				}
				else if (BrandConfig.callMode.equals("2"))
				{
					// callback, only without internet
					if(!AppUtil.isOnline())
					{
						if (Phone.instance!=null){Phone.instance.startCallback(number,this);}
					}
				}
				else if (BrandConfig.callMode.equals("3"))
				{
					// (if wifi) sip / (not wifi) callback
					if (AppUtil.isWifiConnected(this))
					{
						// wifi -> sip
						startCallActivity(number,"",false);
					}
					else
					{
						// not wifi -> callback
						if (Phone.instance!=null){Phone.instance.startCallback(number,this);}
					}
				}
	    		else if (BrandConfig.callMode.equals("4"))
	    		{
	    			// callback
	    			if (Phone.instance!=null){Phone.instance.startCallback(number,this);}
	    		}
				else
				{
					// default action sip
					startCallActivity(number,"",false);
				}
	        }
			else
			{
				// default action sip
				startCallActivity(number,"",false);
			}
		}
		} catch (Throwable e) {
            AppUtil.getInstance().logException(2,"contactdetails HandleCallabckMode" , e);
		}
	}

	public final void saveContact()
	{
		try {
			AppUtil.getInstance().logMessage(4, "EVENT, contactdetails SaveContact called");

			// Opens AddEditContact in add mode, prefilled with the bare number, and closes this
			// screen.
			Intent intent = new Intent(this, AddEditContact.class);
			intent.putExtra("action", "add");
			intent.putExtra("numbertoadd", number);
			
    		startActivity(intent);
    		finish();

		} catch (Throwable e) {
			AppUtil.getInstance().logException(2,"contactdetails SaveContact" , e);
		} 
	}
	
	public final void editContact()
	{
		try {
			AppUtil.getInstance().logMessage(4, "EVENT, contactdetails EditContact called");

			// Unlike saveContact this does not finish, so leaving the editor returns here and
			// onResume runs again.
			Intent intent = new Intent(this, AddEditContact.class);
			intent.putExtra("action", "edit");
			intent.putExtra("id", contactId);
			intent.putExtra("name", contactName);
			intent.putExtra("numbertoadd", "");
			
    		startActivity(intent);
			
		} catch (Throwable e) {
			AppUtil.getInstance().logException(
                    2, "contactdetails EditContact", e);
		} 
	}
	
	public final void startChatActivity(String number)
	{
		try {
			// finish is called before startActivity; the intent still launches because finish only
			// schedules the close. chatAction must already be set by the caller.
			finish();
			AppUtil.getInstance().logMessage(4,"EVENT, contactdetails StartChatActivity called");
			
			Intent intent = new Intent(this, Chat.class);
			
			intent.putExtra("action", chatAction);
            intent.putExtra("tofrom", number);
            intent.putExtra("tofromname",contactName);
            intent.putExtra("message", "");            
            
            startActivity(intent);
		
		} catch (Throwable e) {
				AppUtil.getInstance().logException(
                        2, "contactdetails StartChatActivity", e);
		}
	} 
	
    public final void deleteContactAlert(){
        
        try {
        String title = getResources().getString(R.string.menu_delete_contact);
        String message = getResources().getString(R.string.delete_contact_alert);
    
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) stops Back from dismissing the dialog, so only OK or Cancel closes
        // it, through DeleteConfirmListener or DeleteCancelListener.
        builder.setMessage(message)
               .setCancelable(false)
               .setPositiveButton(getResources().getString(R.string.btn_ok), new DeleteConfirmListener(this))
               .setNegativeButton(getResources().getString(R.string.btn_cancel), new DeleteCancelListener(this));
        AlertDialog alert = builder.create();
        alert.setTitle(title);
        alert.setIcon(R.drawable.icon_warning); 
        alert.show();
         
        } catch (Throwable e) {
        	AppUtil.getInstance().logException(3, "contactlist DeleteContactAlert", e);
        }
    }
    
    public final void deleteContact()
    {
        try {
        
		// The screen closes whether or not AppUtil.deleteContact reports success; the toast
		// appears only on success, and a failure is only logged.
		if(AppUtil.deleteContact(this,contactId)){
			/* when contact is deleted successfully -show message */
			String contactDeletedMsg = getResources().getString(R.string.contact_deleted);
			//create toast
			try{
				Toast.makeText(this, contactDeletedMsg, Toast.LENGTH_LONG).show();
			}catch (Throwable e) {
				AppUtil.getInstance().logException(2, "contactdetails ShowToast", e);    				
			}							
			AppUtil.getInstance().logMessage(3, "EVENT, contactdetails DeleteContact - contact(" + contactId + ") deleted successfully");
		}else{
			AppUtil.getInstance().logMessage(3, "ERROR, contactdetails DeleteContact - contact(" + contactId + ") could not be deleted");
		}
		
		finish();

        } catch (Throwable e) {
                AppUtil.getInstance().logException(2,"contactdetails DeleteContact" , e);
        }                    

    }
}
