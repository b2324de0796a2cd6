/*
 * Wraps a bound connection to the DataLogger service so other components can make its calls
 * without handling the binding themselves. Either constructor binds at once with BIND_AUTO_CREATE.
 * When the service connects, the ServiceConnection stores the proxy in loggerService, links a
 * death recipient that binds again if the service process dies, and then runs the optional
 * on-connected action. isConnected only tests whether loggerService is set, and most calls check
 * it first and throw a RuntimeException when it is not. disconnect should get the same Context
 * that did the binding.
 */
package com.evnolin.android.logger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.evnolin.android.logger.service.DataLogger;
import com.evnolin.android.logger.service.DataLoggerImpl;
import com.evnolin.android.logger.service.DataLoggerService;

import java.util.List;

/**
 * A convenient client that abstracts the low-level service client that receives the data.
 * Other Android components can use this object to easily access the local data.
 */
public class DataLoggerClient{
	private final static String TAG = DataLoggerClient.class.getSimpleName();
	
    /**
     * Proxy to the service; null until onServiceConnected runs and set back to null by
     * onServiceDisconnected, which is all isConnected looks at.
     */
    private DataLogger loggerService;
    /**
     * The same ServiceConnection is used for the first bind, the rebind after the binder dies, and
     * unbindService, so all three refer to one binding.
     */
    private ServiceConnection connection;
    private final IBinder.DeathRecipient deathRecipient;
    /**
     * Runs on every onServiceConnected, so it fires again after a reconnect, not just the first
     * time.
     */
    private Runnable mOnConnectedAction;
    /**
     * Result of the first bindService call; disconnect uses it so unbindService runs at most once.
     */
    private boolean bound;
    
    /**
     * If the service is already connected, the action runs immediately on the calling thread and
     * is not stored. Otherwise it replaces any earlier action and runs later from
     * onServiceConnected.
     */
    public void setOnConnectedAction(Runnable onConnected){
    	if(isConnected())
    		onConnected.run();
    	else
    		this.mOnConnectedAction = onConnected;
    }
    
    /**
     * Use this constructor if you don't need any further actions to be done
     * once the DataLoggerService is correctly connected associated with this
     * DataLoggerClient object.
     * @param context The context within which the service DataLoggerClient should be bound
     */
	public DataLoggerClient(final Context context) {
		// When the service process dies, this binds again with the same intent and connection, so
		// the new proxy arrives through onServiceConnected.
		deathRecipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
            	Intent serviceIntent = new Intent(DataLoggerService.class.getName()).setPackage(context.getPackageName());
            	context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            }
        };

        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Clearing the proxy makes the checked calls throw "Service Disconnected" instead
                // of calling a dead binder.
                loggerService = null;
                Log.i(TAG, "DataLogger Service Disconnected");
            }
            
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i(TAG, "DataLogger Service Connected");
                // asInterface turns the raw IBinder into a DataLogger proxy that the client's
                // methods can call.
                loggerService = DataLogger.Stub.asInterface(service);
                try {
                    // If linkToDeath throws, the binder is already dead; the stack trace is
                    // printed and the on-connected action still runs.
                    loggerService.asBinder().linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                
                if(mOnConnectedAction != null)
                	mOnConnectedAction.run();
            }
        };
        
        // The intent's action is the service class name and its package is set to this app's
        // package, so it can only resolve to a service in the caller's own package.
        Intent serviceIntent = new Intent(DataLoggerService.class.getName()).setPackage(context.getPackageName());       
        bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Use this constructor if you want a certain method to be called immediately once the DataLogger connects.
	 * @param context The context within which this DataLogger should be bound
	 * @param onConnected The action to be performed after the DataLogger manages to establish connection
	 * with the service DataLoggerService that actually does all the work.
	 */
	public DataLoggerClient(final Context context, Runnable onConnected) {
		// Stored before bindService is called, so the action is already in place when
		// onServiceConnected arrives.
		this.mOnConnectedAction = onConnected;
		// Same death recipient and connection as the single-argument constructor; only the initial
		// action differs.
		deathRecipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
            	Intent serviceIntent = new Intent(DataLoggerService.class.getName()).setPackage(context.getPackageName());
            	context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            }
        };

        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName className) {
                loggerService = null;
                Log.i(TAG, "DataLogger Service Disconnected");
            }
            
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i(TAG, "DataLogger Service Connected");
                loggerService = DataLogger.Stub.asInterface(service);
                try {
                    loggerService.asBinder().linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                
                if(mOnConnectedAction != null)
                	mOnConnectedAction.run();
            }
        };
        
        Intent serviceIntent = new Intent(DataLoggerService.class.getName()).setPackage(context.getPackageName());       
        bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Logs the user out of the service.
	 * @throws RemoteException The DataLoggerClient was not able to communicate with the DataLoggerService
	 */
	public void logout() throws RemoteException{
		loggerService.logout();
	}
	
	public int login(String username, String password) throws RemoteException{
		return loggerService.login(username, password);
	}
	
	/**
	 * Unbinds while bound, also before the service has connected or after it died. Unlinking
	 * stops binderDied from binding again after the client has unbound.
	 */
	public void disconnect(Context context){
		if(bound){
			context.unbindService(connection);
			bound = false;
		}
		// unbindService does not itself clear the proxy, so it is still set here and the death
		// link can be removed.
		if(isConnected()){
			loggerService.asBinder().unlinkToDeath(deathRecipient, 0);
		}
	}
	
	/**
	 * bound alone does not mean calls will work; the proxy exists only after onServiceConnected.
	 */
	public boolean isConnected(){
		return loggerService != null;
	}
	
	public void logData(Data data) throws RemoteException{
		if(isConnected())
			loggerService.logData(data);
		else
			throw new RuntimeException("Service Disconnected");
	}
	
	/**
	 * A null immutableParams is sent as an empty array, and the type is sent by class name. This
	 * uses the service's default TTL and nested level 0.
	 */
	public Data getData(String name, Class<? extends LoggableParcelable> type, String[] immutableParams, boolean doQuery) 
		throws RemoteException{
		if(isConnected())
			if(immutableParams == null)
				return loggerService.getData(name, type.getName(), new String[0], doQuery, DataLoggerImpl.USE_DEFAULT_TTL, 0);
			else
				return loggerService.getData(name, type.getName(), immutableParams, doQuery, DataLoggerImpl.USE_DEFAULT_TTL, 0);
		else
			throw new RuntimeException("Service Disconnected");
	}
	
	/**
	 * Same as the first overload, but passes the caller's nested level.
	 */
	public Data getData(String name, Class<? extends LoggableParcelable> type, String[] immutableParams
			, boolean doQuery, int nestedLevel) 
		throws RemoteException{
		if(isConnected())
			if(immutableParams == null)
				return loggerService.getData(name, type.getName(), new String[0], doQuery, DataLoggerImpl.USE_DEFAULT_TTL, nestedLevel);
			else
				return loggerService.getData(name, type.getName(), immutableParams, doQuery, DataLoggerImpl.USE_DEFAULT_TTL, nestedLevel);
		else
			throw new RuntimeException("Service Disconnected");
	}
	
	/**
	 * Same as the first overload, but with the caller's TTL and nested level 0. Java picks between
	 * this and the int overload by argument type: getData(n, t, p, q, 5) uses nestedLevel 5, while
	 * 5L uses a TTL of 5.
	 */
	public Data getData(String name, Class<? extends LoggableParcelable> type, String[] immutableParams
			, boolean doQuery, long ttl) 
		throws RemoteException{
		if(isConnected())
			if(immutableParams == null)
				return loggerService.getData(name, type.getName(), new String[0], doQuery, ttl, 0);
			else
				return loggerService.getData(name, type.getName(), immutableParams, doQuery, ttl, 0);
		else
			throw new RuntimeException("Service Disconnected");
	}

	public void removeData(String entryName) 
			throws RemoteException{
		if(isConnected())
			loggerService.removeData(entryName);
		else
			throw new RuntimeException("Service Disconnected");
	}
	
	/**
	 * Forwards to the service's setRecording.
	 */
	public void setSession(Data session) throws RemoteException {
		if(isConnected())
			loggerService.setRecording(session);
		else
			throw new RuntimeException("Service Disconnected");
	}
	
	public void finishSession(Data session) throws RemoteException{
		loggerService.finishSession(session);
	}
	
	/**
	 * nestedLevel is passed through unchanged to the service.
	 */
	public List<Data> getLocalSessions(int nestedLevel) throws RemoteException{
		if(isConnected())
			return loggerService.getLocalSessions(nestedLevel);
		else
			throw new RuntimeException("Service Disconnected");
	}
	public void addSession(String spot, String spot_id, String sport, String sport_id) throws RemoteException{
		if(isConnected())
			loggerService.addSession(spot, spot_id, sport, sport_id);
		else
			throw new RuntimeException("Service Disconnected");
	}
	public void rateSpot(String spotName, float rating) throws RemoteException{
		if(isConnected())
			loggerService.rateSpot(spotName, rating);
		else
			throw new RuntimeException("Service Disconnected");
	}

	
	public void start() throws RemoteException{
		if(isConnected())
			loggerService.start();
		else
			throw new RuntimeException("Service Disconnected");
	}
	
	public void stop() throws RemoteException{
		if(isConnected())
			loggerService.stop();
		else
			throw new RuntimeException("Service Disconnected");
	}
}
