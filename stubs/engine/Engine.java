// Stand-in for the native engine (libtradetown-native), which can't run here: what its JNI entry points
// receive from the Java side, kept in order and printed, for tests and the README's start command.
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Engine
{
	private static final List<String> names = Collections.synchronizedList(new ArrayList<String>());
	private static final List<Object[]> args = Collections.synchronizedList(new ArrayList<Object[]>());

	static synchronized void record(String name, Object... callArgs)
	{
		names.add(name);
		args.add(callArgs);
		System.out.println("engine <- " + name + Arrays.deepToString(callArgs));
	}

	public static synchronized void clear()
	{
		names.clear();
		args.clear();
	}

	public static synchronized List<String> names()
	{
		return new ArrayList<String>(names);
	}

	public static synchronized List<Object[]> calls(String name)
	{
		List<Object[]> found = new ArrayList<Object[]>();
		for (int i = 0; i < names.size(); ++i)
			if (names.get(i).equals(name))
				found.add(args.get(i));
		return found;
	}

	public static Object[] last(String name)
	{
		List<Object[]> found = calls(name);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}
}
