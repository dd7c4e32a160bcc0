/*
 * Holds property parameters as a map from name to a list of values, allowing repeated names and,
 * with the default constructor, keeping insertion order. Public add, getValues and replaceValues
 * uppercase the name first, while the private helpers use it as given, so lookup ignores case only
 * while every stored key is uppercase. getCharset and isQuotedPrintable read the CHARSET and
 * ENCODING parameters.
 */
package app.vobject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VObjectParameters implements Iterable<Map.Entry<String, List<String>>>
{
	private final Map<String, List<String>> map;
	
	public VObjectParameters()
	{
		map = new LinkedHashMap<String, List<String>>();
	}
	
	/**
	 * Wraps the given map without copying, so later changes on either side show on both; its keys
	 * must already be uppercase for getValues to find them.
	 */
	public VObjectParameters( Map<String, List<String>> map )
	{
		this.map = map;
	}
	
	public VObjectParameters( VObjectParameters parameters )
	{
		this();
		for( Map.Entry<String, List<String>> entry : parameters )
		{
			String key = entry.getKey();
			List<String> value = entry.getValue();
			// Each value list is copied, so the new object can change without touching the
			// source's lists.
			map.put( key, new ArrayList<String>( value ) );
		}
	}
	
	private List<String> getRawValues( String key )
	{
		return map.get( key );
	}
	
	private void appendValue( String key, String value )
	{
		List<String> values = getRawValues( key );
		if( values == null )
		{
			values = new ArrayList<String>();
			map.put( key, values );
		}
		
		values.add( value );
	}
	
	private List<String> removeValues( String key )
	{
		return map.remove( key );
	}
	
	private String normalizeKey( String key )
	{
		return ( key == null ) ? null : key.toUpperCase();
	}
	
	public String getFirstValue( String key )
	{
		List<String> values = getValues( key );
		return ( values == null || values.isEmpty() ) ? null : values.get( 0 );
	}
	
	public List<String> getValues( String key )
	{
		key = normalizeKey( key );
		return getRawValues( key );
	}
	
	public Charset getCharset()
	{
		String charsetName = getFirstValue( "CHARSET" );
		return ( charsetName == null ) ? null : Charset.forName( charsetName );
	}
	
	public boolean isQuotedPrintable()
	{
		// The null key covers values added with a null name, since normalizeKey leaves null as is;
		// for example, add(null, "quoted-printable") makes this return true.
		String[] keys = { "ENCODING", null };
		for( String key : keys )
		{
			List<String> encodings = getRawValues( key );
			if( encodings != null )
			{
				for( String encoding : encodings )
				{
					if( "QUOTED-PRINTABLE".equalsIgnoreCase( encoding ) )
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public void add( String key, String value )
	{
		key = normalizeKey( key );
		appendValue( key, value );
	}
	
	public List<String> replaceValues( String key, String newValue )
	{
		key = normalizeKey( key );
		List<String> oldValues = removeValues( key );
		appendValue( key, newValue );
		return oldValues;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		
		if( obj == null )
		{
			return false;
		}

		if( getClass() != obj.getClass() )
		{
			return false;
		}

		VObjectParameters other = (VObjectParameters)obj;
		return map.equals( other.map );
	}

	@Override
	public int hashCode()
	{
		return map.hashCode();
	}

	@Override
	public Iterator<Map.Entry<String, List<String>>> iterator()
	{
		return map.entrySet().iterator();
	}
	
	public Map<String, List<String>> getMap()
	{
		return map;
	}

	@Override
	public String toString()
	{
		return map.toString();
	}
}
