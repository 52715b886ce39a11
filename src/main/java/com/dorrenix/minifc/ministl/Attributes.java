/*
 * Parses delimited key/value text into a map of StrBuf keys to StrBuf values and reads entries
 * back as booleans, colours, floats, ints or strings. `load` splits the input into a static buffer
 * array, then builds a new key and value buffer for each piece and hands both to `_setAttribute`,
 * which takes ownership of them. Every instance shares the two static buffers. The getters trim
 * the stored value in place, so later reads and `convertToString` see the trimmed text.
 */
package com.dorrenix.minifc.ministl;

import java.util.Enumeration;

/**
 * Provides tools to load a StrBuf of comma-delimited key-value pairs into a map for retrieval.
 * <p>
 * eg. input = HELLO:16,ADD:1,SUB:43,KEY:SHIFT
 *             Attribute.load( buf, ',', ':' );
 *             Attribute.getAttributeInt( "ADD" ) would return an integer 1;
 * <p>
 *
 */
public class Attributes extends HashMap 
{
  /**
   * Reused by every getter of every instance; each getter overwrites it with the requested key
   * before calling `get`.
   */
  private static StrBuf lookupKey=StrBuf.newInstance(); // for lookups.
  /**
   * Holds the pieces of one `load` call; each used piece is destructed once its key and value are
   * copied out.
   */
  private static StrBuf[] splitBuffers=new StrBuf[128];
  public char attributeDelimiter;
  public char keyValDelimiter;
  
  public Attributes()
  {
    // With capacity 128 the inherited threshold is 96 entries before the table rehashes.
    super( 128 );
  }
  
  public Attributes (StrBuf input)
  {
    this( input, ',', ':' );
  }
  
  public Attributes (StrBuf input, char atrDelim, char kvDelim)
  {
    super( 128 );
    load( input, atrDelim, kvDelim );
  }

  public Attributes (String input)
  {
    super( 128 );
    StrBuf temp = StrBuf.newInstance( input );
    load( temp, ',', ':' );
    // The temporary can be released because `load` stores only buffers it creates itself.
    temp.destruct();
  }
  
  public Attributes (String input, char atrDelim, char kvDelim)
  {
    super( 128 );
    StrBuf temp = StrBuf.newInstance( input );
    load( temp, atrDelim, kvDelim );
    temp.destruct();
  }
  
  /**
   * Strips leading and trailing spaces, tabs and either double quotes or parentheses, editing the
   * buffer in place. For example, `(8999) ` with no quotes becomes `8999`. Input made only of such
   * characters ends up empty.
   */
  private static void trimBuffer (StrBuf buffer, boolean hasQuotes)
  {
    int i;
    int len=buffer.length();
    if (len==0) return;
    
    if (hasQuotes)
    {
      for (i=0; i<len && (buffer.charAt(i)==' ' || buffer.charAt(i)=='\t' || buffer.charAt(i)=='"'); i++);
    } else
    {
      for (i=0; i<len && (buffer.charAt(i)==' ' || buffer.charAt(i)=='\t' || buffer.charAt(i)=='('); i++);
    }
    
    if (i>0) buffer.delete(0,i);
    len=buffer.length();

    int maxLength=len-1;
    int removalIndex=len;

    if (hasQuotes)
    {
      for (i=maxLength; i>=0 && (buffer.charAt(i)==' ' || buffer.charAt(i)=='\t' || buffer.charAt(i)=='"'); i--);
    } else
    {
      for (i=maxLength; i>=0 && (buffer.charAt(i)==' ' || buffer.charAt(i)=='\t' || buffer.charAt(i)==')'); i--);
    }

    // This is the index just past the last kept character. For example, `abc" ` with quotes leaves
    // i at 2, so the length becomes 3.
    removalIndex=i+1;
    
    //
    // Strip off the trailing whitespace and closing delimiters.
    //
    buffer.setLength( removalIndex );
 
  }

  /**
   * When the key already exists, `put` keeps the original key object and swaps in the new value.
   * The new key is therefore surplus and is destructed. The old value is destructed only after
   * `put` has replaced it.
   */
  public void _setAttribute( StrBuf key, StrBuf value )
  {
    if (containsKey( key ))
    {
      StrBuf oldValue=(StrBuf)get( key );
      put( key, value );
      oldValue.destruct();
      key.destruct(); // - this has no value now, so destruct.
    } else
    {
      put( key, value );
    }
  }
  
  @Override
  public void clear ()
  {
    // destruct the contained StrBufs.
    Enumeration e=keys();
    while (e.hasMoreElements())
    {
      StrBuf key=(StrBuf)e.nextElement();
      StrBuf value=(StrBuf)get( key );
      key.destruct();
      value.destruct();
    }
    lookupKey.clear();
    super.clear();
  }
  
  /**
   * Create a StrBuf & load it from the class.
   * 
   * @return A delimited StrBuf. You should call destruct() on it when you're finished with it.
   * 
   */
  public StrBuf convertToString ()
  {
    // Pairs follow the order of `keys()`. The delimiters come from the last `load`, and stay '\0'
    // if `load` was never called.
    StrBuf output=StrBuf.newInstance();
    Enumeration e=keys();
    boolean first=true;
    while (e.hasMoreElements())
    {
      StrBuf key=(StrBuf)e.nextElement();
      StrBuf value=(StrBuf)get( key );
      if (!first) output.append( attributeDelimiter );
      output.append( key );
      output.append( keyValDelimiter );
      output.append( value );
      first=false;
    }
    return output;
  }
  
  /**
   * Return the stored StrBuf itself, trimmed of surrounding whitespace and quotes.
   * 
   */
  public StrBuf getAttribute (String key)
  {
    // Returns the stored buffer itself, not a copy. Destructing it would leave a destructed value
    // inside the map.
    lookupKey.set( key );
    StrBuf atr=(StrBuf)get( lookupKey );
    if (atr==null)
    {
      atr=null;
    } else
    {
      trimBuffer( atr , true );
    }
    return atr;
  }
  
  public boolean getAttributeBool (String key)
  {
    return getAttributeBool( key, false );
  }
  
  public boolean getAttributeBool (String key, boolean defaultVal)
  {
    lookupKey.set( key );
    StrBuf atr=(StrBuf)get( lookupKey );
    boolean result=false;
    boolean foundAtr=false;
    // A missing or empty value gives the default. Otherwise any text other than TRUE or FALSE is
    // parsed as an integer, where nonzero is true; for example, `(1)` is trimmed to `1` and gives
    // true.
    if (atr==null || atr.equals(""))
    {
      foundAtr=false;
      result=defaultVal;
    } else
    {
      foundAtr=true;
    }

    if (foundAtr)
    {
      if (atr.equals( "TRUE" )) result=true; else
      if (atr.equals( "FALSE" )) result=false; else
      {
        // try parsing it as an integer.
        trimBuffer( atr, false );
        int i=atr.parseInt();
        if (i==0) result=false; else result=true;
      }
    }
    return result;
  }
  
  public int getAttributeColor (String key, int defaultVal)
  {
    lookupKey.set( key );
    StrBuf atr=(StrBuf)get( lookupKey );
    int result;
    if (atr==null)
    {
      result=defaultVal;
    } else
    {
      trimBuffer( atr , false );
      result=atr.toColor();
    }
    return result;
  }
  
  public float getAttributeFloat (String key)
  {
    return getAttributeFloat( key, 0.0f );
  }
  
  public float getAttributeFloat (String key, float defaultVal)
  {
    lookupKey.set( key );
    StrBuf atr=(StrBuf)get( lookupKey );
    float result;
    if (atr==null)
    {
      result=defaultVal;
    } else
    {
      trimBuffer( atr , false );
      // Float.parseFloat throws NumberFormatException if the trimmed text is not a number.
      result=Float.parseFloat( atr.toString() );
    }
    return result;
  }
  
  public int getAttributeInt (String key)
  {
    return getAttributeInt( key, 0 );
  }
  
  public int getAttributeInt (String key, int defaultVal)
  {
    lookupKey.set( key );
    StrBuf atr=(StrBuf)get( lookupKey );
    int result;
    if (atr==null)
    {
      result=defaultVal;
    } else
    {
      trimBuffer( atr , false );
      result=atr.parseInt();
    }
    return result;
  }

  public String getAttributeString (String key)
  {
    // Goes through `getAttribute`, so surrounding quotes are removed as well.
    StrBuf atr=getAttribute( key );
    String result=null;
    if (atr!=null) result=atr.toString();
    return result;
  }
  
  /**
   * Load with the given StrBuf, assuming , and : as delimiters.<br>
   * eg.<p>
   * 
   *  attr1:(TRUE),attr2:(FALSE),attr3:(8999)..
   *  
   */
  public void load (StrBuf input)
  {
    load( input, ',', ':' );
  }
  
  /**
   * Load with the given StrBuf, assuming that the given characters are the delimiters.
   * 
   * For example ',' and ':' are standard:<p>
   * 
   * att1:1, att2:2<br>
   * 
   */
  public void load (StrBuf input, char at, char kv)
  {
    int numElements;
    attributeDelimiter=at;
    keyValDelimiter=kv;
    // The delimiters are recorded even when nothing is parsed, and the map is then left unchanged.
    if (input.indexOf(keyValDelimiter)==-1) return; // no key-value pairs to parse
    
    numElements=StringUtil.splitToArray( input, attributeDelimiter, keyValDelimiter, '"', splitBuffers );
    for (int i=0; i<numElements; i++)
    {
      // Fresh buffers for each piece, owned by the map from `_setAttribute` onward.
      StrBuf key=StrBuf.newInstance();
      StrBuf value=StrBuf.newInstance();
      StringUtil.getKeyAndValue( splitBuffers[i], keyValDelimiter, key, value );
      _setAttribute( key, value ); 
      splitBuffers[i].destruct();
    }
  }
  
  public void setAttribute (String key, String value)
  {
    // Both strings are wrapped in new buffers that the map then owns.
    _setAttribute( StrBuf.newInstance( key ), StrBuf.newInstance( value ) );
  }

}
