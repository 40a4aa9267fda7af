/*
 * Immutable pair of an id string and a name string, both fixed by the constructor.
 */
package unnamed;

public final class IdNamePair
{
	public IdNamePair(String id, String name)
	{
		this.id = id;
		this.name = name;
	}
	
	public final String getId()
	{
		return this.id;
	}
	
	public final String getName()
	{
		return this.name;
	}
	
	private final String id;
	private final String name;
}
