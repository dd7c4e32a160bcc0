/*
 * Value object for one property: an optional group, a name, its parameters and a string value. The
 * shorter constructors chain to the four-argument one, filling group with null and parameters with
 * a new empty VObjectParameters, so only that constructor can leave parameters null. equals and
 * hashCode cover all four fields and treat two nulls as equal.
 */
package app.vobject;

public class VObjectProperty
{
	private String group;
	private String name;
	private VObjectParameters parameters;
	private String value;
	
	public VObjectProperty()
	{
		this( null, null );
	}
	
	public VObjectProperty( String name, String value )
	{
		this( null, name, value );
	}
	
	public VObjectProperty( String group, String name, String value )
	{
		this( group, name, new VObjectParameters(), value );
	}
	
	public VObjectProperty( String group, String name, VObjectParameters parameters, String value )
	{
		super();
		this.group = group;
		this.name = name;
		this.parameters = parameters;
		this.value = value;
	}
	
	public String getGroup()
	{
		return group;
	}
	
	public String getName()
	{
		return name;
	}
	
	/**
	 * Returns the live parameters object; with no setter, this is the only way to change the
	 * parameters.
	 */
	public VObjectParameters getParameters()
	{
		return parameters;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public void setGroup( String group )
	{
		this.group = group;
	}
	
	public void setName( String name )
	{
		this.name = name;
	}
	
	public void setValue( String value )
	{
		this.value = value;
	}

	/**
	 * The hash is built from mutable fields, so changing a property after adding it to a
	 * hash-based collection makes it unfindable there.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = ( prime * result ) + ( ( group == null ) ? 0 : group.hashCode() );
		result = ( prime * result ) + ( ( name == null ) ? 0 : name.hashCode() );
		result = ( prime * result ) + ( ( parameters == null ) ? 0 : parameters.hashCode() );
		result = ( prime * result ) + ( ( value == null ) ? 0 : value.hashCode() );
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if( this == obj )
		{
			return true;
		}
		
		if( obj == null )
		{
			return false;
		}
		
		// Requires the exact same class, so a subclass instance never equals a base instance.
		if( getClass() != obj.getClass() )
		{
			return false;
		}
		
		VObjectProperty other = (VObjectProperty)obj;
		if( group == null )
		{
			if( other.group != null )
			{
				return false;
			}
		} else if( !group.equals( other.group ) )
		{
			return false;
		}
		
		if( name == null )
		{
			if( other.name != null )
			{
				return false;
			}
		} else if( !name.equals( other.name) )
		{
			return false;
		}
		
		if( parameters == null )
		{
			if( other.parameters != null )
			{
				return false;
			}
		} else if( !parameters.equals( other.parameters ) )
		{
			return false;
		}
		
		if( value == null )
		{
			if( other.value != null )
			{
				return false;
			}
		} else if( !value.equals( other.value ) )
		{
			return false;
		}
		
		return true;
	}

	@Override
	public String toString()
	{
		return "VObjectProperty [group=" + group + ", name=" + name + ", parameters=" + parameters + ", value="
				+ value + "]";
	}
}
