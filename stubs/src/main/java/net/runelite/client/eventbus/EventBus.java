// Stand-in for RuneLite's EventBus: calls the @Subscribe methods of the registered objects that take the posted event.
package net.runelite.client.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus
{
	private final List<Object> subscribers = new CopyOnWriteArrayList<>();

	public void register(Object subscriber)
	{
		subscribers.add(subscriber);
	}

	public void unregister(Object subscriber)
	{
		subscribers.remove(subscriber);
	}

	public void post(Object event)
	{
		for (Object subscriber : subscribers)
		{
			for (Method method : subscriber.getClass().getDeclaredMethods())
			{
				// Supertype parameters match here; RuneLite matches the event's exact class.
				if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
					&& method.getParameterTypes()[0].isInstance(event))
				{
					try
					{
						method.setAccessible(true);
						method.invoke(subscriber, event);
					}
					catch (InvocationTargetException | IllegalAccessException ex)
					{
						(ex.getCause() == null ? ex : ex.getCause()).printStackTrace();
					}
				}
			}
		}
	}
}
