package app.chat;

final class ProgressForwarder implements ProgressListener 
{	
	private MediaCapture.UploadTask owner;
	private MediaCapture task;
	private String label;
	
	ProgressForwarder(MediaCapture.UploadTask owner, MediaCapture task, String label)
	{
		this.owner = owner;
		this.task = task;
		this.label = label;
	}

	@Override
	public void onProgress(int progressValue) 
	{						
		if (task.listener != null)
		{
			task.listener.showProgress(progressValue, label);
			owner.publishProgress(progressValue);
		}
		
	}

	@Override
	public void onMaxProgress(int maxProgress) 
	{
		if (maxProgress > 0 && task.listener != null)
			owner.progressDialog.setMax(maxProgress);					
	}
}
