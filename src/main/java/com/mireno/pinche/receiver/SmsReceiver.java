/*
 * Receives incoming SMS broadcasts and joins all message parts into one body. It then searches the
 * body for a code with the CODE pattern. Only the first match is posted, through EventBus, as a
 * TXResponseEvent with status 200 and the digits in its message. A message with no match posts
 * nothing.
 */
package com.mireno.pinche.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.mireno.android.http.TXResponseEvent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.greenrobot.event.EventBus;

/**
 * Reads an incoming SMS and posts the verification code it carries (the first run of 4 to 8
 * digits) as a "RECEIVED_SMS" event, which the login screen puts into its code field.
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * The lookarounds make the match a whole run of digits. "123456" in "code 123456." matches,
     * but no part of an 11-digit phone number does.
     */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        StringBuilder body = new StringBuilder();
        // Parts of a long SMS arrive as separate messages. Joining them in order rebuilds the full
        // text, so a code split across parts is still found.
        for (SmsMessage message : messages) {
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        Matcher matcher = CODE.matcher(body);
        if (matcher.find()) {
            TXResponseEvent event = new TXResponseEvent("RECEIVED_SMS", 200);
            event.message = matcher.group();
            EventBus.getDefault().post(event);
        }
    }
}
