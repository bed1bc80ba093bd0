package mono.android;

/**
 * Stand-in for mono.android.TypeManager of the managed runtime, which hosts the Java
 * peers of managed code and is not part of this build. Activate lets a peer's constructor run; no
 * managed instance is created behind it.
 */
public class TypeManager
{
	public static void Activate (java.lang.String typeName, java.lang.String sig, java.lang.Object instance, java.lang.Object[] parameterList)
	{
	}
}
