/*
 * Contract for a view that shows a model of type T through bind.
 */
package com.solvorio.ui;

public interface BoundUi<T> {
	void bind(T model);
}
