/*
 * Turns incoming push messages into a status-bar notification; registration, unregistration and
 * errors are only logged. onMessage reads the intent extras for triggered channels, a device id, a
 * delete event or a power-state event, and builds a title suffix, a summary line and a list of
 * detail lines from them. When a device id is present, it is looked up in the local DBHelper to
 * show the stored name; a delete event for a known device also writes push setting 0 back to that
 * record. On API 16 and later, the notification uses the inbox style with the detail lines; on
 * older releases, only the title and summary are shown.
 */
package com.zaldefen.gostreaming.uilib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;

import tw.com.fensavia.rxdblib.DBContactModel;
import tw.com.fensavia.rxdblib.DBHelper;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Passed to the GCMBaseIntentService constructor as the sender id this service works with.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String TAG = "GCMIntentService";
    /**
     * Replaced by a new DBHelper whenever a message carries RXID; the delete branch calls update
     * on it only when that lookup found a record in the same call.
     */
    private static DBHelper settingDB;
    public GCMIntentService() {
        super(SENDER_ID);
        Log.d(TAG, "GCMIntentService");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "onRegistered: regId=" + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "onUnregistered: regId=" + registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
            Log.i(TAG, "Received message");
            // Detail lines in display order; every branch that fills it adds exactly three
            // entries, and it stays empty when no branch matches, leaving only the "Detail:" line
            // in the inbox view.
            ArrayList<String> msgList = new ArrayList<String>();
            String msg = intent.getStringExtra("message");
          
            String channels = "";
            int channelMask;
            DBContactModel DBItem = null;
            String Rx = "";
            // Tells the channel loop whether a ", " separator is needed before the next entry.
            boolean first=true;
            
            String mDelete = intent.getStringExtra("DELETE");
            String mRxid = intent.getStringExtra("RXID");
            if (mRxid != null) {
                // Spaces are removed so the id matches the stored key and shows compactly in the
                // text.
                mRxid = mRxid.replace(" ", "");
            }
            String mDate = intent.getStringExtra("DATE");
            String mTime = intent.getStringExtra("TIME");
            String mCh = intent.getStringExtra("CHANNEL");
            String mTurn = intent.getStringExtra("TURNED");
            
            if (mCh != null) {
                // Integer.decode accepts decimal, "0x"/"#" hex or leading-zero octal, so "0x5" and
                // "5" both give 5; a non-numeric value throws NumberFormatException out of
                // onMessage.
                channelMask = Integer.decode(mCh);
                Log.d(TAG, "Channels:" + channelMask + " Channel:" + mCh);
                // Whenever CHANNEL is present, TRIGGER must be present too, and it needs an entry
                // for each position up to the highest set bit, because it is indexed by bit
                // number.
                String[] trigger = intent.getStringExtra("TRIGGER").replaceAll(" ", "").split(",");
                for (int i = 0; i < trigger.length; i++) {
                	Log.d(TAG, "trigger[" + i + "]:" + trigger[i]);
                }
                
                // Each of the lowest 4 bits marks a triggered channel
                for (int i = 0; i < 4; i++) {
                    // Only the lowest four bits are read. Example: mask 5 (binary 0101) with
                    // TRIGGER "a, b, c, d" becomes ["a","b","c","d"], and bits 0 and 2 give
                    // "CH_1(trigger:a), CH_3(trigger:c)".
                    if (((1 << i) & channelMask) != 0) {
                        if (!first) {
                            channels = channels.concat(", ");
                        }
                        channels = channels.concat("CH_" + (i + 1) + "(trigger:"+trigger[i]+")");
                        first = false;
                    }
                }
            }

            /*look up the RXID from the push notification in the local DB*/
            if (mRxid != null) {
                // getById returns the stored device or null; on null, the raw id is shown in its
                // place below.
                settingDB=new DBHelper(context);
		        DBItem=settingDB.getById(mRxid.replaceAll(" ", ""));              
            }
            
            /*msg is null:*/
            if ((msg == null) && (mDate != null)) {
                if (mCh != null) {
                    // A missing TIME is formatted as the text "null" by %s.
                    msg = String.format("%s %s %s", mDate, mTime, channels);

                    if (mRxid != null) {
                        if (DBItem != null) {
                            // Rx becomes the title suffix: the stored name in quotes followed by
                            // the id in parentheses, or just the quoted id when the device is
                            // unknown.
                            Rx = "\"" + DBItem.getName() + "\"(" + mRxid + ")";
                            msgList.add(mDate+" "+mTime);
                            msgList.add("\"" + DBItem.getName() + "\"(" + mRxid + ")");
                            msgList.add(channels);
                        } else {
                            Rx = "\"" + mRxid + "\"";
                            msgList.add(mDate+" "+mTime);
                            msgList.add("\"" + mRxid + "\"");
                            msgList.add(channels);
                        }
                    }
                } else if (mDelete != null) {
                    Log.d(TAG, "Delete: " + mDelete);
                    // Only the exact value "delete" together with an RXID produces text; any other
                    // value leaves msg null.
                    if (mDelete.equals("delete") && (mRxid != null)) {
                        if (DBItem != null) {
                            // The resource string is joined into the format pattern itself, so
                            // only the two %s placeholders in front of it take the date and time.
                            msg = String.format("%s %s " + getString(R.string.msg_push_remove_from_device), mDate, mTime);
                            Rx = "\"" + DBItem.getName() + "\"(" + mRxid + ")";
                            // Writes push setting 0 for this device back through settingDB.update.
                            DBItem.setPushSetting(0);
                            settingDB.update(DBItem);
                            
                            msgList.add(mDate+" "+mTime);
                            msgList.add(getString(R.string.msg_push_remove_from_device));
                            msgList.add("\"" + DBItem.getName() + "\"(" + mRxid + ")");
                        } else {
                            // For an unknown device, the quoted id is appended through a third %s
                            // after the resource text.
                            msg = String.format("%s %s " + getString(R.string.msg_push_remove_from_device)+"\"%s\"", mDate, mTime, mRxid);                           
                            Rx = "\"" + mRxid + "\"";
                            msgList.add(mDate+" "+mTime);
                            msgList.add(getString(R.string.msg_push_remove_from_device));
                            msgList.add("\"" + mRxid + "\"");
                        }
                    }
                } else if (mTurn != null) {
                    
                    // turnOff and turnOn differ only in the resource string, and both need RXID;
                    // any other TURNED value leaves msg null.
                    if (mTurn.equals("turnOff")) {
                        if (mRxid != null) {
                            if (DBItem != null) {
                                msg = String.format("%s %s " + getString(R.string.msg_push_turn_off_on_device), mDate, mTime);

                                Rx = "\"" + DBItem.getName() + "\"(" + mRxid + ")";
                                msgList.add(mDate+" "+mTime);
                                msgList.add("\"" + DBItem.getName() + "\"(" + mRxid + ")");
                                msgList.add(getString(R.string.msg_push_turn_off_on_device));

                            } else {
                                msg = String.format("%s %s " + getString(R.string.msg_push_turn_off_on_device), mDate, mTime);
                                
                                Rx = "\"" + mRxid + "\"";
                                msgList.add(mDate+" "+mTime);
                                msgList.add("\"" + mRxid + "\"");
                                msgList.add(getString(R.string.msg_push_turn_off_on_device));
                            }
                        }
                    } else if (mTurn.equals("turnOn")) {
                        if (mRxid != null) {
                            if (DBItem != null) {
                                msg = String.format("%s %s " + getString(R.string.msg_push_turn_on_on_device), mDate, mTime);

                                Rx = "\"" + DBItem.getName() + "\"(" + mRxid + ")";
                                
                                msgList.add(mDate+" "+mTime);
                                msgList.add("\"" + DBItem.getName() + "\"(" + mRxid + ")");
                                msgList.add(getString(R.string.msg_push_turn_on_on_device));
                                
                            } else {
                                msg = String.format("%s %s " + getString(R.string.msg_push_turn_on_on_device), mDate, mTime);

                                Rx = "\"" + mRxid + "\"";
                                msgList.add(mDate+" "+mTime);
                                msgList.add("\"" + mRxid + "\"");
                                msgList.add(getString(R.string.msg_push_turn_on_on_device));
                            }
                        }
                    }
                }
            } /*msg is null end:*/

            // Posting with an id that is already shown replaces that notification instead of
            // adding a new one.
            int notifyID = intent.hashCode();

            //Build the notification according to the SDK version; SDK 16 and later use the inbox style
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Log.d(TAG, "SDK >= 16 " + Build.VERSION.SDK_INT);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                String appName = context.getString(R.string.app_name);
                Intent gcmIntent = new Intent(context, MainActivity.class);
                gcmIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
                // notification; CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity
                // instead of stacking a new one.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, gcmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.push_icon)
                        .setContentTitle(appName + " "+Rx)
                        .setContentText(msg)
                        .setContentIntent(contentIntent);

                NotificationCompat.InboxStyle inBoxStyle = new NotificationCompat.InboxStyle();
                inBoxStyle.setBigContentTitle(appName);
                
                String[] data = new String[msgList.size()];
                // Filling a presized array returns that same array, ready for the line loop.
                data=msgList.toArray(data);
                inBoxStyle.addLine("Detail:");
                for (int i=0; i<data.length; i++) {
                    inBoxStyle.addLine(data[i]);
                }
                builder.setStyle(inBoxStyle);
                // Counts the "Detail:" header plus the detail lines, for example 4 for a
                // channel-trigger push.
                builder.setNumber(data.length+1); //Show the message count

                notificationManager.notify(notifyID, builder.build());
            } else {
                Log.d(TAG, "SDK < 16 " + Build.VERSION.SDK_INT);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // The pre-16 path shows only the title and msg, with no detail lines;
                // FLAG_AUTO_CANCEL removes it once tapped.
                Notification notification = new Notification(R.drawable.push_icon, msg, System.currentTimeMillis());

                String appName = context.getString(R.string.app_name);
                Intent gcmIntent = new Intent(context, MainActivity.class);
                gcmIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, gcmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setLatestEventInfo(context, appName + " "+Rx, msg, contentIntent);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(notifyID, notification);
            }
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG, "onError: errorId=" + errorId);
    }
}
