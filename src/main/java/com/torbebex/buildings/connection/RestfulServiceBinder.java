package com.torbebex.buildings.connection;

import android.os.Binder;
import android.util.Log;

// Will execute tasks through method calls.
public class RestfulServiceBinder extends Binder {
	
	//Define methods to make the Service functionality accesible through Binding technique
	public void executeTask(UriRequestTask task, RestfulServiceListener serviceListener){
		Log.d("RestfulServiceBinder", ".executeTask");
		// A new task on every call, since an AsyncTask instance can execute only once.
		RestfulAsyncTask asyncTask = new RestfulAsyncTask(serviceListener);
		//start the execution of the Task (AsyncTask)
		asyncTask.execute(task);
	}
	
}
