package com.torvonor.util

trait AutoEnumeration[A] {
	
	private var _values : List[A] = Nil
	
	def values: List[A] = _values
	
	// Each value registers itself on creation
	trait Value {
		this : A =>
			// Appends, so values lists them in creation order.
			_values :+= this
	}
	
}
