/*
 * Callback interface for transfer outcomes: a result-or-error pair, and a completion response.
 */
package app.chat;

import java.util.EventListener;

public interface TransferListener extends EventListener{
     void onResult(Object result, Exception error);

     void onComplete(TransferResponse response);
}
