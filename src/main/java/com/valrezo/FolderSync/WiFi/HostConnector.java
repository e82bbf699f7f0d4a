/*
 * Runs one remote operation at a time against a sync host. Each public method wraps a
 * WiFiSyncClient call in a small Request object, passes it to runWithRetry, then reads the result
 * that run stored in the request's public field. runWithRetry validates the host once, then opens
 * a fresh connection for each attempt, runs the request and disconnects in a finally block,
 * sleeping between failed attempts. The static readHostString makes a single attempt without an
 * instance; HostDiscovery uses it to probe candidates. The attempt limit comes from SyncSettings
 * at construction, except for the two file-list transfers, which always allow 8.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Logger;
import com.valrezo.tools.WifiApChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HostConnector {
	protected HostInfo host = null;
	protected WiFiService service = null;
	protected ExecutorService executor = Executors.newCachedThreadPool();
	
	/**
	 * The default of 4 is always overwritten in the constructor; most request methods use it as
	 * the total number of attempts passed to runWithRetry.
	 */
	private int retries = 4;
	
	HostConnector(HostInfo host, WiFiService service){
		this.host = host;
		this.service = service;
		
		this.retries = SyncSettings.getRetryCount(service);
	}
	public HostInfo getHost() {
		return host;
	}
    /**
     * getCode is only formatted into the socket_failed_1 message when a connection fails; run
     * works on an already connected client and signals failure by throwing, which the retry loop
     * relies on.
     */
    interface Request {
    	public int getCode();
    	public void run(WiFiSyncClient client) throws Exception;
    }

	/**
	 * Runs once before the retry loop, so a missing or invalid host fails at once and is never
	 * retried.
	 */
	private void checkHost() throws CustomException {
    	if (host == null) throw new CustomException(service.getString(R.string.host_not_found), 11, 4);
    	host.validate(service);
	}
	/**
	 * retryLimit counts total attempts, not extra ones: with 4 attempts and sleepTime 2000 there
	 * are at most 4 connections and 3 pauses of 2 s. If retryLimit is 0 or less the loop never
	 * runs and the method returns normally, so the caller reads the request's default result.
	 */
	private void runWithRetry(Request request, int timeout, int retryLimit, int sleepTime) throws Exception{
    	checkHost();
    	
        WiFiSyncClient client = null;
		for(int i = 0; i < retryLimit; i++){
            // False on the final pass (i == retryLimit-1), so the catch blocks rethrow instead of
            // sleeping.
            boolean retry = (i < retryLimit-1);
            try{
            	// check the WiFi state every retry as long as we're not on the first pass
            	if(i > 0) {
	                WifiManager wm = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
	                if(wm != null){
	                    if(!wm.isWifiEnabled() && !WifiApChecker.isHotspotEnabled(wm))
	                        throw new CustomException(service.getString(R.string.wifi_not_enabled_title), 50, 17);
	                    else if(wm.isWifiEnabled() && wm.getConnectionInfo().getSSID() == null)
	                        throw new CustomException(service.getString(R.string.wifi_not_connected), 51, 17);
	                }
            	}
            	
            	// A new client is built on every attempt, so no connection state carries over from
            	// a failed pass.
            	client = new WiFiSyncClient(service, host, retryLimit);
            	// The timeout is forwarded unchanged: 20000 for most requests and 0 for
            	// getFolderMap.
            	client.connect(0x8000, timeout, false);
                // This exception has class 4, so a refused connection is retried like any other
                // transient failure.
                if(!client.isConnected())
                    throw new CustomException(String.format(service.getString(R.string.socket_failed_1), request.getCode()), 12, 4);

                request.run(client);
                
                // Finished successfully? Bail
                return;
            }
            catch(CustomException ce) {
            	Logger.logException(ce);	
                // Only CustomExceptions of class 3 or 4 are retried; any other class, or any
                // failure on the last pass, propagates at once.
                if(!retry || (ce.mClass != 4 && ce.mClass != 3))
                    throw ce;
                // An interrupt during this sleep throws InterruptedException out of the method;
                // the finally block still disconnects first.
                Thread.sleep(sleepTime);
            }
            catch(Exception e){
            	Logger.logException(e);	
                if(!retry)
                    throw e;
                Thread.sleep(sleepTime);
            }
            finally{
                // Runs after success too, so every attempt closes its connection; a disconnect
                // IOException is only logged so it cannot replace the request's result or the
                // exception being thrown.
                if(client != null)
                	try {
						client.disconnect();
					} catch (IOException e) {
						Logger.logException(e);
					}
            }
		}
    }
	/**
	 * Makes a single attempt with no retry and no host validation; the returned identity string is
	 * checked by the caller.
	 */
	public static String readHostString(Context context, HostInfo hostInfo)
    	throws Exception {
        return readHostStringOnce(context, hostInfo);
            
}
    private static String readHostStringOnce(Context context, HostInfo hostInfo) throws Exception{
        WiFiSyncClient client = null;
        try{
        	// The retry count is handed to the client, but this method itself never loops.
        	client = new WiFiSyncClient(context, hostInfo, SyncSettings.getRetryCount(context));
        	// Unlike runWithRetry, this passes true as the third argument and a fixed 20000
        	// timeout.
        	client.connect(0x400, 20000, true);
            if(!client.isConnected())
                throw new CustomException(context.getString(R.string.socket_failed_3), 14, 4);

            return client.identifyHost();
        }
        catch(Exception e){
            // Rethrown unchanged; the catch only ensures the finally block runs before the caller
            // sees the error.
            throw e;
        
        }
        finally{
            if(client != null)
            	try {
					client.disconnect();
				} catch (IOException e) {
					Logger.logException(e);
				}
        }
    }
    
    /**
     * Every public request method follows this shape: build the request, run it through
     * runWithRetry, return the field it filled.
     */
    public boolean startSync() throws Exception {
		StartSyncRequest request = new StartSyncRequest();
		this.runWithRetry(request, 20000, retries, 2000);
		return request.result;
	}
	/**
	 * Request codes are used only in the connection-failure message; several are shared, for
	 * example 6 by DirInfoRequest and DirListRequest, and 10 by both delete requests.
	 */
	class StartSyncRequest implements Request{
		public boolean result = false;
		@Override
		public int getCode(){return 1;} 
		@Override
		public void run(WiFiSyncClient client) throws Exception {
			this.result = client.startSync();
		}
	}
	
	public boolean finishSync() throws Exception{
		FinishSyncRequest request = new FinishSyncRequest();
		this.runWithRetry(request, 20000, retries, 2000);
		return request.result;
	}
	class FinishSyncRequest implements Request{
		public boolean result = false;
		@Override
		public int getCode(){return 2;} 
		@Override
		public void run(WiFiSyncClient client) throws Exception {
			this.result = client.finishSync();
		}
	}
	
	public String getDefaultFolder() throws Exception {
		DefaultFolderRequest request = new DefaultFolderRequest();
		this.runWithRetry(request, 20000, retries, 2000);
		return request.result;
	}
	class DefaultFolderRequest implements Request{
		public String result = null;
		@Override
		public int getCode(){return 3;} 
		@Override
		public void run(WiFiSyncClient client) throws Exception {
			this.result = client.getDefaultFolder();
		}
	}
	
	public String getParentFolder(String path) throws Exception {
		ParentFolderRequest request = new ParentFolderRequest(path);
		this.runWithRetry(request, 20000, retries, 2000);
		return request.result;
	}
	class ParentFolderRequest implements Request{
		private String path = null;
		public String result = null;
        ParentFolderRequest(String path){this.path = path;}
		@Override
		public int getCode(){return 4;} 
		@Override
		public void run(WiFiSyncClient client) throws Exception {
			this.result = client.getParentFolder(this.path);
		}
	}
	
	public boolean hasDirectory(String path) throws Exception {
		DirExistsRequest request = new DirExistsRequest(path);
		this.runWithRetry(request, 20000, retries, 2000);
		return request.result;
	}
	class DirExistsRequest implements Request{
		private String path = null;
		public boolean result = false;
        DirExistsRequest(String path){this.path = path;}
		@Override
		public int getCode(){return 5;} 
		@Override
		public void run(WiFiSyncClient client) throws Exception {
			this.result = client.pathExists(this.path);
		}
	}
	
	public DirSyncInfo getDirInfo(String path) throws Exception {
		DirInfoRequest request = new DirInfoRequest(path);
		this.runWithRetry(request, 20000, retries, 2000);
		return request.result;
	}
	class DirInfoRequest implements Request{
		private String path = null;
		public DirSyncInfo result = null;
        DirInfoRequest(String path){this.path = path;}
		@Override
		public int getCode(){return 6;} 
		@Override
		public void run(WiFiSyncClient client) throws Exception {
			this.result = client.getFolderInfo(this.path);
		}
	}
	
	public ArrayList<DirSyncInfo> listDirs(String path) throws Exception {
		DirListRequest request = new DirListRequest(path);
		this.runWithRetry(request, 20000, retries, 2000);
		return request.result;
    }
	class DirListRequest implements Request{
		private String path = null;
		public ArrayList<DirSyncInfo> result = null;
        DirListRequest(String path){this.path = path;}
		@Override
		public int getCode(){return 6;} 
		@Override
		public void run(WiFiSyncClient client) throws Exception {
			this.result = client.listFolders(this.path);
		}
	}
	
	public ArrayList<FileSyncInfo> listFiles(String path) throws Exception {
		FileListRequest request = new FileListRequest(path);
		this.runWithRetry(request, 20000, retries, 2000);
		return request.result;
	}
	class FileListRequest implements Request{
		private String path = null;
		public ArrayList<FileSyncInfo> result = null;
        FileListRequest(String path){this.path = path;}
		@Override
		public int getCode(){return 7;} 
		@Override
		public void run(WiFiSyncClient client) throws Exception {
			this.result = client.listFiles(this.path);
		}
	}
	
	/**
	 * The only request that passes a timeout of 0 instead of 20000.
	 */
	public Map<DirSyncInfo, ArrayList<FileSyncInfo>> getFolderMap(String path, boolean withMd5) throws Exception {
		FolderMapRequest request = new FolderMapRequest(path, withMd5);
		this.runWithRetry(request, 0, retries, 2000);
		return request.result;
	}
	class FolderMapRequest implements Request{
		private String path = null;
		/**
		 * Held as a boxed Boolean and unboxed again when passed to listFilesByFolder.
		 */
		private Boolean withMd5 = false;
		public Map<DirSyncInfo, ArrayList<FileSyncInfo>> result = null;
        FolderMapRequest(String path, boolean withMd5){
        	this.path = path;
        	this.withMd5 = withMd5;
        }
		@Override
		public int getCode(){return 7;} 
		@Override
		public void run(WiFiSyncClient client) throws Exception {
			this.result = client.listFilesByFolder(this.path, withMd5);
		}
	}
	
	
	/**
	 * Takes its own service argument, and that argument, not this connector's field, is what the
	 * request hands to the client.
	 */
	public boolean createDirectories(WiFiService service, UploadSession config, ArrayList<String> dirsToCreate) throws Exception {
		CreateDirectoriesRequest request = new CreateDirectoriesRequest(service, config, dirsToCreate);
		this.runWithRetry(request, 20000, retries, 2000);
		return request.result;
    }
	class CreateDirectoriesRequest implements Request{

		private WiFiService service = null;
		private UploadSession config = null;
		private ArrayList<String> list = null;
		public boolean result = false;
        CreateDirectoriesRequest(WiFiService service, UploadSession config, ArrayList<String> list){
    		this.service = service;
    		this.config = config;
    		this.list = list;
        }
		@Override
		public int getCode(){return 9;} 
		@Override
		public void run(WiFiSyncClient client) throws Exception {
			this.result = client.createDirectories(service, config, list);
		}
		
	}
	
	
	
	public boolean deleteFiles(final WiFiService service, final UploadSession config) throws Exception {
		DeleteFilesRequest request = new DeleteFilesRequest(service, config);
		this.runWithRetry(request, 20000, retries, 2000);
		return request.result;
    }
	class DeleteFilesRequest implements Request{

		private WiFiService service = null;
		private UploadSession config = null;
		public boolean result = false;
        DeleteFilesRequest(WiFiService service, UploadSession config){
    		this.service = service;
    		this.config = config;
        }
		@Override
		public int getCode(){return 10;} 
		@Override
		public void run(WiFiSyncClient client) throws Exception {
			this.result = client.deleteFiles(service, config);
		}
		
	}
	
	public boolean deleteFolders(final WiFiService service, final UploadSession config) throws Exception {
		DeleteFoldersRequest request = new DeleteFoldersRequest(service, config);
		this.runWithRetry(request, 20000, retries, 2000);
		return request.result;
    }
	class DeleteFoldersRequest implements Request{

		private WiFiService service = null;
		private UploadSession config = null;
		public boolean result = false;
        DeleteFoldersRequest(WiFiService service, UploadSession config){
    		this.service = service;
    		this.config = config;
        }
		@Override
		public int getCode(){return 10;} 
		@Override
		public void run(WiFiSyncClient client) throws Exception {
			this.result = client.deleteFolders(service, config);
		}
		
	}
	
	public boolean renameFiles(UploadSession config) throws Exception {
		RenameFilesRequest request = new RenameFilesRequest(config);
		this.runWithRetry(request, 20000, retries, 2000);
		return request.result;
    }
	class RenameFilesRequest implements Request{

		private UploadSession config = null;
		public boolean result = false;
        RenameFilesRequest(UploadSession config){
    		this.config = config;
        }
		@Override
		public int getCode(){return 11;} 
		@Override
		public void run(WiFiSyncClient client) throws Exception {
			this.result = client.renameFiles(config);
		}
		
	}
	
	public long getFreeSpace(String path) throws Exception {
		FreeSpaceRequest request = new FreeSpaceRequest(path);
		this.runWithRetry(request, 20000, retries, 2000);
		return request.result;
    }
	class FreeSpaceRequest implements Request{

		private String path = null;
		/**
		 * Stays -1 only if run never assigns it, for example when runWithRetry makes no attempt.
		 */
		public long result = -1;
        FreeSpaceRequest(String path){
    		this.path = path;
        }
		@Override
		public int getCode(){return 12;} 
		@Override
		public void run(WiFiSyncClient client) throws Exception {
			this.result = client.getFreeSpace(path);
		}
		
	}
	
	/**
	 * Ignores the configured count: up to 8 attempts with 5000 ms pauses, so at most 7 pauses
	 * totalling 35 s.
	 */
	public void downloadFileList(WiFiService service, DownloadSession spec, FolderPair pair) throws Exception {		
		DownloadFileListRequest request = new DownloadFileListRequest(service, spec, pair);
		this.runWithRetry(request, 20000, 8, 5000);
    }
	class DownloadFileListRequest implements Request{

		private WiFiService service = null;
		private DownloadSession spec = null;
		private FolderPair pair = null;
        DownloadFileListRequest(WiFiService service, DownloadSession spec, FolderPair pair){
    		this.service = service;
    		this.spec = spec;
    		this.pair = pair;
        }
		@Override
		public int getCode(){return 13;} 
		@Override
		public void run(WiFiSyncClient client) throws Exception {
			// Produces no result; returning without an exception is the only sign of success.
			client.downloadFileList(service, spec, pair);
		}
		
	}
	
	/**
	 * Uses the same fixed 8 attempts and 5000 ms pause as downloadFileList.
	 */
	public void uploadFileList(WiFiService service, UploadSession spec, FolderPair pair) throws Exception {		
		UploadFileListRequest request = new UploadFileListRequest(service, spec, pair);
		this.runWithRetry(request, 20000, 8, 5000);
    }
	class UploadFileListRequest implements Request{

		private WiFiService service = null;
		private UploadSession config = null;
		private FolderPair pair = null;
        UploadFileListRequest(WiFiService service, UploadSession config, FolderPair pair){
    		this.service = service;
    		this.config = config;
    		this.pair = pair;
        }
		@Override
		public int getCode(){return 13;} 
		@Override
		public void run(WiFiSyncClient client) throws Exception {
			// Shares code 13 with DownloadFileListRequest.
			client.uploadFileList(service, config, pair);
		}
		
	}
	
}
