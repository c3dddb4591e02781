package com.evbetia.player.platform.util;

import java.util.List;

import javafx.collections.ModifiableObservableListBase;

/**
 * ObservableList over an existing List: reads and changes go straight to the given list, and
 * changes made through this view are reported to its listeners.
 */
public class ObservableListView<E> extends ModifiableObservableListBase<E> {
	final List<E> list;

	public ObservableListView(List<E> list) {
		this.list = list;
	}

	@Override
	public E get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	protected void doAdd(int index, E element) {
		list.add(index, element);
	}

	@Override
	protected E doSet(int index, E element) {
		return list.set(index, element);
	}

	@Override
	protected E doRemove(int index) {
		return list.remove(index);
	}
}
