/*
 * Relays upload progress for one item id to the MediaCapture listener and to the upload task, and
 * sets the dialog's maximum; each update happens only while capture.listener is set.
 */
package app.chat;

final class ProgressForwarder implements ProgressListener 
{	
	private MediaCapture.UploadTask task;
	private MediaCapture capture;
	private String id;
	
	ProgressForwarder(MediaCapture.UploadTask task, MediaCapture capture, String id)
	{
		this.task = task;
		this.capture = capture;
		this.id = id;
	}

	@Override
	public void onProgress(int progressValue) 
	{						
		if (capture.listener != null)
		{
			capture.listener.showProgress(progressValue, id);
			task.publishProgress(progressValue);
		}
		
	}

	@Override
	public void onMaxProgress(int maxProgress) 
	{
		if (maxProgress > 0 && capture.listener != null)
			task.progressDialog.setMax(maxProgress);					
	}
}
