package app.waiter;

/**
 * Maps one object to another; the implementation decides the rule.
 */
public interface Mapper {
	
	/**
	 * Maps the given object to another object.
	 * 
	 * @param key - the object to map
	 * @return the mapped object
	 */
	Object apply(Object key);
}
