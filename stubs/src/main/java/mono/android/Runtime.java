package mono.android;

/**
 * Stand-in for mono.android.Runtime of the managed runtime, which hosts the Java peers
 * of managed code and is not part of this build. register lets a peer's static block run; it binds
 * nothing, so a peer's native n_* methods stay unbound (calling one throws UnsatisfiedLinkError).
 */
public class Runtime
{
	public static void register (java.lang.String managedType, java.lang.Class<?> javaType, java.lang.String methods)
	{
	}
}
