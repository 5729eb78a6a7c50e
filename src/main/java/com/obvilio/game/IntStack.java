/*
 * Array-backed last-in-first-out stack of ints whose capacity is fixed when it is constructed.
 */
package com.obvilio.game;

class IntStack
{
	private int[] stack;
	/**
	 * Index of the topmost element, -1 when empty, so push pre-increments and pop post-decrements.
	 */
	private int top;

	public final int pop()
	{
		return stack[(this.top--)];
	}

	public final void push(int v)
	{
		stack[(++this.top)] = v;
	}

	public final void clear()
	{
		this.top = -1;
	}

	public IntStack(int size)
	{
		stack = new int[size];
		clear();
	}
}
