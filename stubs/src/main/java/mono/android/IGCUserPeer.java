package mono.android;

/**
 * Stand-in for mono.android.IGCUserPeer of the managed runtime, which hosts the Java
 * peers of managed code (brabevel, jaltefen, mono.com.zallatia.device) and is not part of this build.
 * Only the interface the peers implement; the runtime's garbage collector is what calls it.
 */
public interface IGCUserPeer
{
	void monodroidAddReference (java.lang.Object obj);
	void monodroidClearReferences ();
}
