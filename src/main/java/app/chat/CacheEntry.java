/*
 * Holds one cached chat entry in public fields and also hosts static helpers for a JSON key-value
 * store and a password check. The main constructor keeps the raw body and, unless kind is 3, tries
 * Base64-decoding it and passes the bytes to x.ᵩ.ˋ to get the text. getStoredInt and putStoredInt
 * read the whole blob from PQChatCrypto.getData and parse it as JSON. A missing blob, unparsable
 * JSON or, for reads only, a missing key triggers handleTamper, which disconnects, wipes
 * preferences and files and shows a blocking dialog.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CacheEntry
{
  /**
   * rawText always keeps the body as given. text becomes the x.ᵩ.ˋ result when the body is valid
   * Base64 and that call returns non-null, and stays the body otherwise.
   */
  public CacheEntry(String body, int kind)
    {
        this.rowId = -1;
        this.kind = 0;
        this.flag = 0;
        this.status = 0;
        this.playing = false;
        this.mediaType = 0;
        this.acknowledged = false;
        this.expiry = -1L;
        this.timeId = -1;
        this.cached = false;
        this.priority = 0;
        this.text = body;
        this.rawText = body;
        if(kind!=3)
        {
	        byte[] decoded = null;
	        boolean isBase64;
			// Base64.decode throws IllegalArgumentException on bad characters or padding; the
			// caught exceptions leave decoded null, so such bodies keep text equal to the body.
			try{
                decoded=Base64.decode(body, Base64.DEFAULT);
            }
            catch(IllegalStateException ex) {}
            catch(IllegalArgumentException ex) {}
			isBase64 = (decoded != null);
	        if(isBase64)
	        {
	            byte [] decryptData= x.ᵩ.ˋ(decoded);
	            if(decryptData!=null)
	                this.text = new String(decryptData);
	        }
        }
        this.kind = kind;
    }
  
  /**
   * The byte parameter only gives this constructor a distinct signature; this path never decodes
   * and leaves rawText null.
   */
  public CacheEntry(String text, int kind, byte dummy) 
  {
      this.rowId = -1;
      this.kind = 0;
      this.flag = 0;
      this.status = 0;
      this.playing = false;
      this.mediaType = 0;
      this.acknowledged = false;
      this.expiry = -1L;
      this.timeId = -1;
      this.cached = false;
      this.priority = 0;
      this.text = text;
      this.kind = kind;
  }

  private static void handleTamper(Context paramContext)
  {
    // The disconnect is only queued on the shared thread pool, so the wiping below runs without
    // waiting for it.
    XmppManager.getInstance().new DisconnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("a1", 0);
    SharedPreferences.Editor localEditor = localSharedPreferences.edit();
    localEditor.clear();
    localEditor.commit();
    String str1 = x.ᑊ.ˋ(paramContext);
    AppUtils.eraseFile(new File(str1));
    String str2 = x.ᑊ.ˎ(paramContext);
    AppUtils.eraseFile(new File(str2));
    String str3 = x.ᑊ.ˏ(paramContext);
    AppUtils.eraseFile(new File(str3));
    String str4 = x.ᑊ.ᐝ(paramContext);
    AppUtils.eraseFile(new File(str4));
    x.ᑊ localc = x.ᑊ.ˊ();
    localc.ˊ(paramContext);
    localc.ˈ();
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(paramContext);
    String str5 = paramContext.getString(R.string.tamper_detected);
    AlertDialog.Builder localBuilder2 = localBuilder.setMessage(str5);
    // Not cancelable, so the dialog closes only through the OK button and its
    // TamperDismissListener.
    localBuilder2.setCancelable(false);
    int i = R.string.not_authorised;
    AlertDialog.Builder localBuilder4 = localBuilder2.setTitle(i);
    String str6 = paramContext.getString(R.string.ok);
    TamperDismissListener localTamperDismissListener = new TamperDismissListener(paramContext);

    localBuilder4.setPositiveButton(str6, localTamperDismissListener);
    AlertDialog localAlertDialog = localBuilder4.create();
    localAlertDialog.show();
  }

  public static int getStoredInt(Context paramContext, String paramString)
  {
    int i = 0;
    byte[] arrayOfByte = PQChatCrypto.getData(paramContext);
    JSONObject localJSONObject1 = null;
    if(arrayOfByte != null)
    {
      String str = new String(arrayOfByte);
      try
      {
        localJSONObject1 = new JSONObject(str);
        // getInt throws when the key is absent, leaving i at 0, so the caller gets 0 as well as
        // the tamper handling below.
        i = localJSONObject1.getInt(paramString);
      }
      catch(JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }
    }
    
    // missing or unreadable stored data is treated as tampering
    if(arrayOfByte==null || localJSONObject1==null || ((localJSONObject1 != null) && !localJSONObject1.has(paramString)))
        handleTamper(paramContext);
    
    return i;
  }

  /**
   * Rewrites the whole blob on each call: the stored object is read, the one key is added or
   * replaced, and the full JSON is saved back. Unlike getStoredInt, a key that is not yet present
   * is not treated as tampering here.
   */
  public static void putStoredInt(Context paramContext, String paramString, int paramInt)
  {
    byte[] arrayOfByte = PQChatCrypto.getData(paramContext);
    JSONObject localJSONObject1 = null;
    if(arrayOfByte != null)
    {
      String str = new String(arrayOfByte);
      try
      {
        JSONObject localJSONObject2 = new JSONObject(str);
        localJSONObject1 = localJSONObject2;
      }
      catch(JSONException localJSONException1)
      {
        localJSONException1.printStackTrace();
      }
    }
    
    if((arrayOfByte==null) || (localJSONObject1==null))
        handleTamper(paramContext);
    else
    {
      try
      {
        JSONObject localJSONObject3 = localJSONObject1.put(paramString, paramInt);
        String str4 = localJSONObject3.toString();
        byte[] arrayOfByte2 = str4.getBytes();
        PQChatCrypto.saveData(paramContext,arrayOfByte2);
      }
      catch(JSONException localJSONException2)
      {
        localJSONException2.printStackTrace();
      }
    }
  }

  /**
   * Flags as weak any password whose characters are all equal, including an empty or one-character
   * one, or that equals one of six five-digit ascending runs. For example "aaaa" and "34567" are
   * weak and "13579" is not. A null password throws NullPointerException.
   */
  public static boolean isWeakPassword(String password) {
      boolean allsame = true;
      for(int i=1; i<password.length(); i++)
      {
          if(password.charAt(0) != password.charAt(i))
          {
              allsame = false;
              break;
          }
      }
      
      boolean consecutive = ((password.compareToIgnoreCase("01234") == 0)
              ||(password.compareToIgnoreCase("12345") == 0)
              ||(password.compareToIgnoreCase("23456") == 0)
              ||(password.compareToIgnoreCase("34567") == 0)
              ||(password.compareToIgnoreCase("45678") == 0)
              ||(password.compareToIgnoreCase("56789") == 0));
      
      return allsame || consecutive;
  }
  
  
    
    public long timestamp;
    
    public int kind;
    
    public String text;
    
    public String user;
    
    public String serverId;
    
    /**
     * rowId, expiry and timeId start at -1 from the two argument-taking constructors.
     */
    public int rowId;
    
    public Bitmap thumbnail;
    
    public Bitmap image;
    
    public int flag;
    
    public int status;
    
    public boolean playing;
    
    public int mediaType;
    
    public String fileName;
    
    public boolean acknowledged;
    
    public long expiry;
    
    public int timeId;
    
    public boolean cached;
    
    public String groupId;
    
    public JSONArray items;
    
    public int priority;
    
    private String rawText;
    
    
    /**
     * Leaves every field at its Java default, so rowId, expiry and timeId are 0 here rather than
     * -1.
     */
    public CacheEntry() 
    {
    }
 
}
