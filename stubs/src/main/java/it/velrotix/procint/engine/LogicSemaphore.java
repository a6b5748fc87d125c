package it.velrotix.procint.engine;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: LogicSemaphore of the workflow platform, a counting semaphore whose slots are held by process ids. */
public class LogicSemaphore
{
	private final int capacity;
	private final List<Object> holders = new ArrayList<Object>();

	public LogicSemaphore(int capacity)
	{
		this.capacity = capacity;
	}

	/** Waits until fewer than capacity slots are held, then takes one for the given id. */
	public synchronized void acquire(Object id) throws InterruptedException
	{
		while (holders.size() >= capacity) {
			wait();
		}
		holders.add(id);
	}

	/** Frees the slot held by the given id and wakes the waiting ids; an id holding no slot frees nothing. */
	public synchronized void release(Object id)
	{
		if (holders.remove(id)) {
			notifyAll();
		}
	}
}
