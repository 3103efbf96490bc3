/*
 * Downloads one HTTP resource into a local file on its own thread, and resumes from the current
 * file length when an earlier response allowed byte ranges. run opens or creates the target file.
 * It then sends a GET with the host's cookie and, when resuming, a Range header. For a new task it
 * takes a name from Content-Disposition or the URL and sleeps until interrupted after showing the
 * rename box. Chunks are copied while the shared DownLoadInfo and speed are updated, and the
 * cancelled and running flags stop or pause the copy loop between chunks.
 */
package libo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public class DownLoad extends Thread {
	DownLoadInfo info;
	boolean running;
	boolean cancelled;
	boolean restartRequested;
	long speed;	
	public static String savepath;	
	public static String backupPath;
		
	/**
	 * Starts a fresh task with an empty file name, so run will derive a name and show the rename
	 * box; it registers the task in the view but does not start the thread.
	 */
	public DownLoad(String url ) {
		info = new DownLoadInfo();
		info.url = url;
		DownLoadView.addTask(this);
	}
	
	/**
	 * Wraps existing info, such as a saved task, without registering it in the view.
	 */
	DownLoad( DownLoadInfo info ) {
		this.info = info;
	}
	
	/**
	 * While the thread runs, only the flag is set and the copy loop acts on it after its next
	 * chunk; otherwise the task is removed at once.
	 */
	final void cancel() {
		if( isAlive() ) cancelled=true; else DownLoadView.removeTask(this);
	}
	
	// joins a folder and a file name with exactly one '/' between them
	private static String joinPath( String folder, String name ) {
		return new StringBuffer().append( folder.endsWith("/") ? folder : folder.concat("/") )
				.append( name.startsWith("/") ? name.substring(1) : name ).toString();
	}
	
	public void run() {
		FileConnection fc = null;
		HttpConnection hc = null;
		running = true;
		// A non-empty name means the target is already known; an empty name is filled in only
		// after the response headers are read.
		if( info.fileName.length()>0 ) {
			try {
				fc = (FileConnection) Connector.open( 
			    		joinPath( info.folder, info.fileName ), Connector.READ_WRITE );
				if(!fc.exists()) {
					fc.create();
					info.downloadedSize = 0;
				} else {
					// A file that cannot be resumed restarts from zero; otherwise its current
					// length becomes the resume offset.
					if( !info.resumable ) {
						fc.truncate(0);
						info.downloadedSize = 0;
					} else info.downloadedSize = (int) fc.fileSize();
				}
			} catch(Throwable e){
				if( fc!=null ) try{ fc.close(); } catch(Throwable x){}
				reportError("Не возможно прочитать и записать файл\uff1a" + e.toString() );
				return;
			}
		}

		try {
			hc = (HttpConnection) Connector.open(info.url);
			hc.setRequestProperty("Accept", "*/*");
			String host = info.url.substring( 7 );
			int x = host.indexOf('/');
			if( x > 0 ) host = host.substring( 0, x );
			String cookie = MIDlet.getCookie( host );
			if( cookie!=null ) hc.setRequestProperty("Cookie", cookie);
			if( info.resumable && info.downloadedSize>0 ) {
				hc.setRequestProperty("RANGE", "bytes=" + info.downloadedSize + "-" );
			}
			hc.setRequestMethod(HttpConnection.GET);			
			// On a first request the length is the whole body; when resuming it is only the
			// remainder, so 1000 bytes on disk plus 500 reported gives 1500.
			if( !info.resumable ) {
				info.resumable = "bytes".equalsIgnoreCase( hc.getHeaderField("Accept-Ranges") );
				info.totalSize = (int)hc.getLength();
			} else info.totalSize = info.downloadedSize + (int)hc.getLength();
			info.message = hc.getResponseMessage();
		} catch(Throwable e) {
			close( fc, hc );
			reportError("Сбой сети" + e.toString() );
			return;
		}
		try {
			if( info.fileName.length()<=0 ) {
				info.downloadedSize = 0;
				try {
					int i=0;
				   // Walks the headers by index until both key and value are null.
				   for( ; ; i++) {
					   String key = hc.getHeaderFieldKey(i);
					   String val = hc.getHeaderField(i);
					   if( key==null && val==null ) break;		      
					   if( key==null ) continue;
					   
					   if( key.toLowerCase().equals("content-disposition") ) {
							int pos = val.indexOf("filename=");
							if( pos>0 ) {
								// Starts after "filename=" and after an opening quote if there is
								// one, and drops a closing quote.
								info.fileName = val.substring(
									pos + (val.charAt(pos+9)=='\"' ? 10:9), 
									val.endsWith("\"") ? val.length()-1 : val.length() 
								);
								info.fileName = sanitizeFileName( info.fileName );
							}
						}
					}
					if( info.fileName==null || info.fileName.length()<=0 ) {
						info.fileName = sanitizeFileName( fileNameFromUrl( info.url ) );
					}	
					// Passes this task to the rename box, then sleeps until interrupted; the name
					// is sanitized again because info.fileName is open to change while the thread
					// sleeps.
					DownLoadView.showRenameBox( this );
					// sleeps until interrupted
					try {
						sleep( Long.MAX_VALUE );
					} catch( Exception e) {}
					info.fileName = sanitizeFileName( info.fileName );
					info.folder = savepath;
					ensureDirectory( info.folder );
					fc = (FileConnection) Connector.open( 
							joinPath( savepath, info.fileName ), Connector.WRITE );
					// Clears old content; if truncating throws, the file is created instead.
					try {
						fc.truncate(0);
					} catch( Throwable e ) {
						fc.create();
					}
				} catch( Throwable e ) {
					close( fc, hc );
					reportError("Не возможно прочитать и записать файл\uff1a" + e.toString() );
					return;
				}
			}
			MIDlet.saveDownloads();
			// A positive offset appends after the bytes already on disk.
			OutputStream os = info.downloadedSize>0 ?
					    fc.openOutputStream(info.downloadedSize) : 
					    fc.openOutputStream();
						    
			byte[] buffer = new byte[4096];
			InputStream is = hc.openInputStream();
			long lastTime = System.currentTimeMillis();
			int size;
		    while ((size=is.read(buffer))>0){
		    	os.write(buffer, 0, size);
		    	os.flush();
		    	info.downloadedSize += size;
		    	// Bytes per second for the last chunk; the +1 avoids dividing by zero, so 4096
		    	// bytes after 199 ms gives 4096000/200 = 20480.
		    	speed = size*1000 / (System.currentTimeMillis()-lastTime+1);
		    	lastTime = System.currentTimeMillis();
		    	DownLoadView.refreshPanel();
		    	// Cancelling closes all streams and removes the task; a pending restart builds a
		    	// new task with fresh info from the same URL.
		    	if( cancelled ) {
		    		cancelled = false;
		    		try {
		    			is.close();
		    			os.close();
		    			hc.close();
		    			fc.close();
		    		} catch(Throwable e){}
		    		DownLoadView.removeTask( this );
		    		MIDlet.saveDownloads();
		    		if( restartRequested ) {
		    			restartRequested = false;
		    			new DownLoad( info.url ).start();
		    		}
		    		return;
		    	}
				// A cleared running flag saves state and parks the thread until it is interrupted,
				// after which reading continues.
				if( !running ) {
					MIDlet.saveDownloads();
					try {
						sleep( Long.MAX_VALUE );
					} catch( Exception e) {}
				}
		    }
		    os.close();
		    is.close();
		    hc.close();
		    // A body shorter than a known total goes to the error path.
		    if( info.totalSize>0 && info.downloadedSize<info.totalSize ) throw new IOException("Сбой сети");
		    // turns the last '_' back into the extension dot
		    int x = info.fileName.lastIndexOf('_');
			if( x > 0 && x < info.fileName.length() ) {
				try {
					StringBuffer s = new StringBuffer(
							info.fileName.substring(0, x) );
					s.append( '.' ).append( info.fileName.substring(x+1) );
					fc.rename( s.toString() );
					info.fileName = s.toString();
				} catch( Throwable e ) {}
			}
			fc.close();
		} catch(Throwable e) {
			close( fc, hc );
			reportError( e.toString() );
			return;
		}
		info.finished = true;
		DownLoadView.removeTask( this );
		DownLoadView.addInfo( info );
		MIDlet.saveDownloads();
	}
	
	/**
	 * Records the error text as the message and files the task as finished.
	 */
	private void reportError( String s ) {
		info.message = s;
		info.finished = true;
		DownLoadView.removeTask( this );
		DownLoadView.addInfo( info );
	} 
	
	/**
	 * Each close failure is swallowed so the second connection is still closed.
	 */
	private static void close(Connection c1, Connection c2) {
		if( c1!=null ) try{ c1.close(); } catch(Throwable e){}
		if( c2!=null ) try{ c2.close(); } catch(Throwable e){}
	}
	
	// derives a file name (at most 40 chars) from the last part of the url
	private static String fileNameFromUrl( String url ) {
		if( url==null ) return null;
		String s = url.replace('\\', '/');
		if( s.length()>1 && s.endsWith("/") ) s = s.substring( 0, s.length()-1 );
		int x = s.lastIndexOf('/');
		if( x==6 && s.startsWith("http://") ) s = s.substring(7) + ".htm";
		else if( x>0 && x<s.length()-1 ) s = s.substring( x+1 );
		int q = s.indexOf('?');
		if( s.lastIndexOf('.', q)>0 ) s = s.substring( 0, q );
		if( s.length()>40 ) s = s.substring( s.length()-40, s.length() );
		return s;
	}
	
	/**
	 * Replaces path and reserved characters, '.' included, with '_'; null and empty input are
	 * returned unchanged.
	 */
	private static String sanitizeFileName( String s ) {
		if( s != null && s.length()>0 ) {
			char[] cc = s.toCharArray();
			for( int i = cc.length-1; i>=0; i-- ) {
				char c = cc[i];
				if( c==':' || c=='?' || c=='<' || c=='>' || c=='*' || 
				    c=='\"'|| c=='|' || c=='.' || c=='/' || c=='\\' ) cc[i] = '_';
			}
			s = new String( cc );
		}
		return s;
	}
	
	/**
	 * If mkdir fails, the parent path up to and including its last '/' is ensured recursively and
	 * mkdir is tried again.
	 */
	private static void ensureDirectory( String path ) throws IOException {
		FileConnection c = (FileConnection) Connector.open( path, Connector.READ);
		if( c.isDirectory() ) try{ c.close(); } catch(Throwable t){}
		else {
			c.close();
			c = (FileConnection) Connector.open( path, Connector.WRITE);
			try {
				c.mkdir();
				c.close();
			} catch( Throwable t ) {
				if( path.endsWith("/") ) path = path.substring( 0, path.length()-1 );
				ensureDirectory( path.substring(0, path.lastIndexOf('/') + 1) );
				c.mkdir();
				try{ c.close(); } catch(Throwable x){}
			}
		}
	}
	
	/**
	 * Errors while deleting are ignored.
	 */
	static void deleteFile( DownLoadInfo info )  {
		try {
			FileConnection c = (FileConnection) Connector.open( joinPath( info.folder, info.fileName ), Connector.WRITE );
			c.delete();
			c.close();
		} catch( Throwable e ) {}
	}
}
