// Stand-in for RuneLite's ConfigManager: config interfaces answer with the value set for their key, else their default.
package net.runelite.client.config;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigManager
{
	private final Map<String, String> values = new ConcurrentHashMap<>();

	/**
	 * This only stores the value; RuneLite's ConfigManager also posts a ConfigChanged event, which
	 * this stub never sends.
	 */
	public void setConfiguration(String group, String key, String value)
	{
		values.put(group + "." + key, value);
	}

	@SuppressWarnings("unchecked")
	public <T extends Config> T getConfig(Class<T> type)
	{
		String group = type.getAnnotation(ConfigGroup.class).value();
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
		{
			if (method.getDeclaringClass() == Object.class)
			{
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : group;
			}
			String value = values.get(group + "." + method.getName());
			if (value == null)
			{
				return MethodHandles.privateLookupIn(type, MethodHandles.lookup()).unreflectSpecial(method, type).bindTo(proxy).invokeWithArguments();
			}
			if (method.getReturnType() == boolean.class)
			{
				return Boolean.parseBoolean(value);
			}
			return method.getReturnType() == int.class ? (Object) Integer.parseInt(value) : value;
		});
	}
}
