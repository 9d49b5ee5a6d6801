/*
 * Shows the buddy list and turns a picked contact, a typed phone number or a typed chat ID into a
 * new buddy. onActivityResult sends phone numbers through inviteByNumber, which strips, parses and
 * validates them with libphonenumber and turns away the user's own stored number before it starts
 * a PqIdLookupTask. Typed IDs go straight to a PqChatIdLookupTask. Each task builds a query
 * string, sends it as an HTTP GET on a background thread, decrypts the data field of the JSON
 * reply and reads a PQID from it. Back on the UI thread the task checks the shared ContactLookup
 * list for a duplicate and then adds the buddy and queues an AddBuddyTask on XmppManager, or shows
 * a dialog.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import x.ᑊ;

/**
 * Passes itself as the BuddyActionListener to each BuddyAdapter it creates, and receives picker
 * results through onActivityResult.
 */
public final class BuddiesFragment extends BaseFragment implements BuddyActionListener {

	/**
	 * Byte tables read by the preference-name loops of the two lookup tasks, one table per task;
	 * each loop reads only the entries at offsets 4 and 5.
	 */
	private static final byte[] PQID_PREF_NAME_BYTES = { 83, -52, 29, -28, -25, 25 };
	private static final byte[] PQCHAT_ID_PREF_NAME_BYTES = { 90, -109, 108, 12, 25, -25 };

	private String title;
	/**
	 * Set from outside this class. Each lookup task upper-cases it in place before sending it, so
	 * it must be non-null before a task starts.
	 */
	public String userCountry;
	/**
	 * Null until onCreateView or refresh creates it. refresh uses that null to choose between
	 * first-time setup and a reload.
	 */
	private BuddyAdapter buddyAdapter;
	private ListView buddiesList;
	
	public BuddiesFragment() {
		this.title = "Buddies";
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
		// The layout is inflated without attaching it to the container. Each new view gets a fresh
		// adapter, which replaces the field's earlier one.
		final View layout = inflater.inflate(R.layout.buddies, container, false);
        View view = layout.findViewById(R.id.add);
        view.setOnClickListener(new AddBuddyClickListener(this));
        this.buddiesList = (ListView) layout.findViewById(R.id.buddies);
        this.buddyAdapter = new BuddyAdapter(this, false);
        this.buddiesList.setAdapter(this.buddyAdapter);
        return layout;
    }
	
	 public final void refresh() {
		 // On the first call, when no adapter exists yet, this builds one, attaches it if the list
		 // view already exists and registers it with ContactLookup. Later calls keep the attached
		 // adapter and only unregister the listener and reload the contacts.
		 if (this.buddyAdapter == null) {
			 this.buddyAdapter = new BuddyAdapter(this, false);
		     if (this.buddiesList != null) {
		         this.buddiesList.setAdapter(this.buddyAdapter);
		     }
		     ContactLookup.registerListener(this.buddyAdapter);
		 } else {
			 ContactLookup.unregisterListener();
			 ContactLookup.reloadContacts();
		 }
	 }
	 
	@Override
	public final void openBuddyInfo(Contact contact) {
        // Only accepted buddies open the info screen; requests sent or received are ignored
        // here.
        if (contact.requestState.code == Contact.RequestState.ACCEPTED.code) {
            Intent intent = new Intent(this.activity, BuddyInfoActivity.class);
            intent.putExtra("status", contact.presence);
            intent.putExtra("login", contact.username);
            startActivity(intent);
        }

	}

	@Override
	public final void openChat(Contact contact) {
		// Unlike openBuddyInfo, this opens a conversation for a contact in any request state,
		// passing only the username as the login extra.
		Intent intent = new Intent(this.activity, ConversationActivity.class);
		intent.putExtra("login", contact.username);
		startActivity(intent);
	}

	@Override
	public final void showBuddyRequest(Contact contact) {
		new BuddyAlertDialog(contact).show();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 104, 105 and 106 come from the contact picker, number entry and PQChat ID
		// entry; results other than RESULT_OK are dropped.
		switch (requestCode) {
		case 104:
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				// phones is declared outside the try so that it can be closed after a failure
				// partway through. Any numbers read before that failure stay in result.
				Cursor phones = null;
				ArrayList<String> result = new ArrayList<String>();
				try {
					// The last path segment of the picked contact URI is used as the contact id
					// for the phone query.
					String id = uri.getLastPathSegment();
					ContentResolver cr = this.activity.getContentResolver();
					// Asks for every phone row of that contact. Column data1 of the phone table
					// holds the number.
					phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id=?", new String[] { id }, null);
					int phoneNumCol = phones.getColumnIndex("data1");
					if (phones.moveToFirst()) {
						while (!phones.isAfterLast()) {
							result.add(phones.getString(phoneNumCol));
							phones.moveToNext();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (phones != null) {
					phones.close();
				}
				// Several numbers open a picker, and the flow goes on through
				// PhoneChooserDismissListener when it is dismissed. Exactly one number is invited
				// at once. No numbers, as after a failed query, does nothing.
				if (result.size() > 1) {
					final NumberPickerDialog dialog = new NumberPickerDialog(this.activity, result);
					dialog.setOnDismissListener(new PhoneChooserDismissListener(this, dialog));
					dialog.show();
				} else if (result.size() == 1) {
					inviteByNumber(result.get(0));
				}
			}
			break;
		case 105:
			if (resultCode == Activity.RESULT_OK) {
				String number = data.getStringExtra("e1");
				if (number != null) {
					inviteByNumber(number);
				}
			}
			break;
		case 106:
			if (resultCode == Activity.RESULT_OK) {
				String pqChatId = data.getStringExtra("e2");
				if (pqChatId != null) {
					// Trimming makes an entry of only whitespace count as empty, so it starts no
					// lookup.
					pqChatId = pqChatId.trim();
					if (pqChatId != null && pqChatId.length() != 0) {
						// THREAD_POOL_EXECUTOR lets the lookup run beside other AsyncTasks instead
						// of waiting on the default serial executor.
						new PqChatIdLookupTask(pqChatId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
					}
				}
			}
			break;
		}
	}

	/**
	 * Normalises and validates a phone number, turns away the user's own stored number, then looks
	 * up the formatted number. A null or empty argument returns at once and shows nothing.
	 */
	void inviteByNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.length() == 0) {
            return;
        }

        String defaultRegion;
        // Spaces are removed before the prefix check. For example "00 49 30 1234" becomes
        // "0049301234" here and "+49301234" after the prefix step.
        phoneNumber = phoneNumber.replace(" ", "");

        // A leading "00" international prefix becomes "+"
        if (phoneNumber.startsWith("00")) {
            StringBuilder sb = new StringBuilder();
            sb.append(phoneNumber.substring(2, phoneNumber.length()));
            sb.insert(0, '+');
            phoneNumber = sb.toString();
        }

        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The network country code, upper-cased, becomes the default region, which libphonenumber
        // uses only when the number has no leading "+".
        TelephonyManager telMgr = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
        String networkCountryIso = telMgr.getNetworkCountryIso();
        defaultRegion = networkCountryIso.toUpperCase(Locale.getDefault());
        PhoneNumber parsedPhoneNumber = null;
        try {
            // When parsing succeeds, the number is replaced by its INTERNATIONAL format, which the
            // own-number check compares and the lookup sends. When it fails, parsedPhoneNumber
            // stays null and the unparsed string appears in the error dialog.
            parsedPhoneNumber = phoneUtil.parse(phoneNumber, defaultRegion);
            phoneNumber = phoneUtil.format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException numberParseException) {
            System.err.println("NumberParseException was thrown: " + numberParseException.toString());
        }
        // Stops with a non-cancelable dialog when the number could not be parsed or libphonenumber
        // judges it invalid for its region.
        if (parsedPhoneNumber == null ||
                (parsedPhoneNumber != null && !phoneUtil.isValidNumber(parsedPhoneNumber))) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            final String message = phoneNumber + "\n\n" + this.resources().getString(R.string.buddy_invalid_number_message);
            builder.setMessage(message)
                    .setTitle(R.string.invalid_number_title)
                    .setCancelable(false)
                    .setPositiveButton(this.resources().getString(R.string.ok), new DialogClickListener(this));
            builder.create().show();
            return;
        }

        try {
            // The own number comes from an encrypted preference whose name decodeString builds.
            // The comparison ignores case but needs the exact formatted text, so a stored number
            // is caught only if it is in the same international format.
            String ownNumber = AppUtils.loadEncryptedPref(BuddiesFragment.decodeString(0, 0, 0).intern());
            if (ownNumber != null && phoneNumber.compareToIgnoreCase(ownNumber) == 0) {
                new BuddyDialog(this.activity, this.activity.getResources().getString(R.string.buddy_invite_yoursefl)).show();
                return;
            }
        } catch (CodecException codecException) {
            // Errors while reading that preference are only logged, so the invite goes on as if no
            // own number were stored.
            codecException.printStackTrace();
        } catch (CryptoAuthException cryptoAuthException) {
            cryptoAuthException.printStackTrace();
        } catch (ReadException readException) {
            readException.printStackTrace();
        }

        // The formatted number, not the raw input, is what the lookup sends and what its not-found
        // dialog offers.
        new PqIdLookupTask(phoneNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

	@Override
	public final void confirmRemove(Contact contact) {
		new BuddyDialog(contact).show();
	}

    /**
     * Turns a phone number into a buddy ID. doInBackground fills the response and pqid fields off
     * the UI thread, and onPostExecute reads them on the UI thread. It is a raw AsyncTask, so its
     * parameters and result are plain Objects.
     */
    final class PqIdLookupTask extends AsyncTask {

        private BuddiesFragment owner;
        private String phoneNumber;
        private String response = null;
        /**
         * Stays null unless the reply decrypts and contains PQID. onPostExecute therefore treats
         * every network, JSON or decryption failure the same as a number with no account.
         */
        private String pqid = null;

        public PqIdLookupTask(String phoneNumber) {
            this.owner = BuddiesFragment.this;
            this.phoneNumber = phoneNumber;
        }

        /**
         * Each stage logs its exception and carries on with null values, so a failed step shows up
         * later only as a null pqid.
         */
        private Boolean lookupPqId() {
            ᑊ keyStore = ᑊ.ˊ();
            keyStore.ˊ(owner.activity);
            byte[] seedBytes = null;
            try {
                seedBytes = keyStore.ˎ();
            } catch (CodecException e) {
                e.printStackTrace();
            } catch (CryptoDataException e) {
                e.printStackTrace();
            }
            // The fragment's field is changed in place on this background thread, so a null
            // userCountry throws here.
            owner.userCountry = owner.userCountry.toUpperCase(Locale.getDefault());
            String emailPass = null;
            try {
                // Builds the preference name from the encoded byte table
                byte[] prefName = new byte[3];
                int value = 98;
                // The loop makes three passes and fills prefName[0] to prefName[2], reading the
                // table at offsets 4 and 5 between writes. The third pass loads the preference and
                // leaves the loop.
                for (int i = 0, offset = 4; ; i++, offset++) {
                    prefName[i] = (byte) value;
                    if (i == 2) {
                        // The String(byte[], int) constructor builds each char from one byte as
                        // its low eight bits, with the given value, here 0, as the high bits.
                        emailPass = AppUtils.loadEncryptedPref(new String(prefName, 0).intern());
                        break;
                    }
                    value = PQID_PREF_NAME_BYTES[offset] + value - 24;
                }
            } catch (CodecException e) {
                e.printStackTrace();
            } catch (CryptoAuthException e) {
                e.printStackTrace();
            } catch (ReadException e) {
                e.printStackTrace();
            }
            // seedBytes, the country, the formatted number and the preference value all go into
            // the query string, and any of them may be null here after a logged failure.
            String pqChatUrl = PQChatCrypto.CreatePQChatQueryPQIDQueryString(seedBytes, owner.userCountry, phoneNumber, emailPass);
            try {
                HttpClient httpclient = new DefaultHttpClient();
                // The query is added to AppUtils.profileIdUrl as a GET. The body is read only when
                // the response has an entity; otherwise response stays null and the parsing below
                // is skipped.
                String profileIdUrl = AppUtils.profileIdUrl + "?" + pqChatUrl;
                HttpGet getRequest = new HttpGet(profileIdUrl);
                getRequest.addHeader("Accept-Charset", "UTF-8");
                HttpResponse getResponse = httpclient.execute(getRequest);
                HttpEntity entity = getResponse.getEntity();
                if (entity != null) {
                    response = EntityUtils.toString(entity);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
            	e.printStackTrace();
            } catch (IOException e) {
            	e.printStackTrace();
            }

            if (response != null) {
                try {
                    // The outer JSON needs httpStatus 200 and a data field. data is Base64 text
                    // that is decrypted and parsed as a second JSON object that may hold PQID. A
                    // missing httpStatus throws JSONException, which is only logged.
                    JSONObject jObject = new JSONObject(response);
                    final int statusCode = jObject.getInt("httpStatus");
                    if (statusCode == 200 && jObject.has("data")) {
                        Object instance = keyStore.ʾ();
                        if (instance != null) {
                            String byteString = jObject.getString("data");
                            byte[] encdata = Base64.decode(byteString, Base64.DEFAULT);
                            
                            byte[] key = keyStore.ʾ();
                            
                            byte[] decryptedPQChatQueryPQID = PQChatCrypto.Decrypt(key, encdata);
                            // The decrypted bytes are read in the platform default charset.
                            String plain = new String(decryptedPQChatQueryPQID);
                            JSONObject reply = new JSONObject(plain);
                            if (reply.has("PQID")) {
                                pqid = reply.getString("PQID");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (CodecException e) {
                	e.printStackTrace();
				} catch (CryptoAuthException e) {
					e.printStackTrace();
				} catch (ReadException e) {
					e.printStackTrace();
				}
            }
            // onPostExecute ignores this return value; the result travels in the pqid field.
            return false;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return lookupPqId();
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean exists = false;
            int i = 0;
            // A found ID is lower-cased and compared, ignoring case, with each ContactLookup entry
            // in turn. The first match shows the already-exists dialog and stops.
            if (this.pqid != null) {
                this.pqid = this.pqid.toLowerCase(Locale.getDefault());

                while (i < ContactLookup.getContacts().size()) {
                    final Contact contact = ContactLookup.getContacts().get(i);
                    if (contact.username.compareToIgnoreCase(this.pqid) == 0) {
                        exists = true;
                        break;
                    }
                    i++;
                }
                if (exists) {
                    new BuddyDialog(this.owner.activity, this.owner.activity.getResources().getString(R.string.buddy_invite_exist)).show();
                    return;
                }
            }
            // A new buddy is stored, subscribed to with an AddBuddyTask, then the list is notified;
            // when no pqid was found the phone number is offered in a dialog instead.
            if (this.pqid != null) {
                final Contact buddy = new Contact(this.pqid, Contact.RequestState.ADDED, null);
                ContactLookup.addContact(buddy);
                final AddBuddyTask addTask = new AddBuddyTask(this.pqid);
                XmppManager.enqueueTask(addTask);
                ContactLookup.notifyChanged();
                return;
            }
            new BuddyAlertDialog(this.owner.activity, this.phoneNumber).show();
        }
    }

    /**
     * Same flow as PqIdLookupTask, but for a typed chat ID. It uses its own query builder and
     * preference-name table, and shows a not-found dialog instead of offering an invite.
     */
    final class PqChatIdLookupTask extends AsyncTask {

        private BuddiesFragment owner;
        private String pqChatId;
        private String response = null;
        private String pqid = null;

        public PqChatIdLookupTask(String pqChatId) {
            this.owner = BuddiesFragment.this;
            this.pqChatId = pqChatId;
        }

        private Boolean lookupPqChatId() {
            ᑊ keyStore = ᑊ.ˊ();
            keyStore.ˊ(owner.activity);
            byte[] seedBytes = null;
            try {
                seedBytes = keyStore.ˎ();
            } catch (CodecException e) {
                e.printStackTrace();
            } catch (CryptoDataException e) {
                e.printStackTrace();
            }
            owner.userCountry = owner.userCountry.toUpperCase(Locale.getDefault());
            String emailPass = null;
            try {
                // Builds the preference name from the encoded byte table
                byte[] prefName = new byte[3];
                int value = 98;
                for (int i = 0, offset = 4; ; i++, offset++) {
                    prefName[i] = (byte) value;
                    if (i == 2) {
                        emailPass = AppUtils.loadEncryptedPref(new String(prefName, 0).intern());
                        break;
                    }
                    // Same three-pass loop as in PqIdLookupTask, except that each step subtracts
                    // the table entry instead of adding it.
                    value = value - PQCHAT_ID_PREF_NAME_BYTES[offset] - 24;
                }
            } catch (CodecException e) {
                e.printStackTrace();
            } catch (CryptoAuthException e) {
                e.printStackTrace();
            } catch (ReadException e) {
                e.printStackTrace();
            }
            String pqchatUrl = PQChatCrypto.CreatePQChatQueryPQChatIDQueryString(seedBytes, owner.userCountry, pqChatId, emailPass);
            try {
                HttpClient httpclient = new DefaultHttpClient();
                String profileIdUrl = AppUtils.profileIdUrl + "?" + pqchatUrl;
                HttpGet getRequest = new HttpGet(profileIdUrl);
                getRequest.addHeader("Accept-Charset", "UTF-8");
                HttpResponse getResponse = httpclient.execute(getRequest);
                HttpEntity entity = getResponse.getEntity();
                if (entity != null) {
                    response = EntityUtils.toString(entity);
                }
            } catch (UnsupportedEncodingException e) {
            	e.printStackTrace();
            } catch (ClientProtocolException e) {
            	e.printStackTrace();
            } catch (IOException e) {
            	e.printStackTrace();
            }

            if (response != null) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    final int statusCode = jObject.getInt("httpStatus");
                    if (statusCode == 200 && jObject.has("data")) {
                        Object instance = keyStore.ʾ();
                        if (instance != null) {
                            keyStore.ʾ();
                            String encryptedPqChatData = jObject.getString("data");
                            byte[] encryptedBytes = Base64.decode(encryptedPqChatData, Base64.DEFAULT);
                            byte[] key = keyStore.ʾ();
                            byte[] decryptedData = PQChatCrypto.Decrypt(key, encryptedBytes);
                            String plain = new String(decryptedData);
                            JSONObject jsonInnerObject = new JSONObject(plain);
                            if (jsonInnerObject.has("PQID")) {
                                pqid = jsonInnerObject.getString("PQID");
                            }
                        }
                    }
                } catch (JSONException e) {
                	e.printStackTrace();
                } catch (CodecException e) {
                	e.printStackTrace();
				} catch (CryptoAuthException e) {
					e.printStackTrace();
				} catch (ReadException e) {
					e.printStackTrace();
				}
            }
            return false;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return lookupPqChatId();
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean exists = false;
            // A null pqid, whatever the cause, shows a non-cancelable not-found dialog whose OK
            // button goes to IdNotFoundOkListener, and nothing is added.
            if (this.pqid == null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.activity);
                builder.setMessage(this.owner.resources().getString(R.string.pqchatid_not_found))
                        .setCancelable(false)
                        .setPositiveButton(this.owner.resources().getString(R.string.ok),
                                new IdNotFoundOkListener(this));
                builder.create().show();
                return;
            }
            // Lower-casing the ID before it is stored gives contacts added here a lower-case
            // username, while the duplicate check itself ignores case.
            this.pqid = this.pqid.toLowerCase(Locale.getDefault());
            int i = 0;
            while (i < ContactLookup.getContacts().size()) {
                final Contact contact = ContactLookup.getContacts().get(i);
                if (contact.username.compareToIgnoreCase(this.pqid) == 0) {
                    exists = true;
                    break;
                }
                i++;
            }
            // A new ID is added and subscribed to. A duplicate falls through to the already-exists
            // dialog at the end.
            if (!exists) {
                final Contact buddy = new Contact(this.pqid, Contact.RequestState.ADDED, null);
                ContactLookup.addContact(buddy);
                final AddBuddyTask addTask = new AddBuddyTask(this.pqid);
                XmppManager.enqueueTask(addTask);
                ContactLookup.notifyChanged();
                return;
            }
            new BuddyDialog(this.owner.activity, this.owner.activity.getResources().getString(R.string.buddy_invite_exist)).show();
        }
    }
    
    // Builds a string from the encoded byte table
    private static String decodeString(int index1, int index2, int index3) {
		byte constantBytes[] = new byte[] { (byte) 112, (byte) -37, (byte) 28, (byte) 79, (byte) 0 };
		// The length is 2 - 3*index2, so only index2 = 0 gives a usable array. With the call's (0,
		// 0, 0) the result is two bytes long.
		byte stringBytes[] = new byte[2 - index2*3];
		// The first byte is 98 minus 4*index3, and each later byte subtracts the next table entry
		// and 44. For a two-byte result only constantBytes[4] is read.
		for (int i = 0, b = 98 - index3*4, offset = index1*2 + 4; ; i++) {
			stringBytes[i] = (byte)b;
			if (i == stringBytes.length - 1) {
				return new String(stringBytes, 0);
			}
			b = b - constantBytes[offset] - 44;
			offset++;
		}
	}
}
