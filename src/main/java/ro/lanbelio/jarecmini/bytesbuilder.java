/*
 * Keeps bytes in an array always exactly _mlength long: every insert allocates the combined size
 * and copies into it, and _initialize must run first to replace the null buffer.
 */
package ro.lanbelio.jarecmini;

import anywheresoftware.b4a.BA;

// a growable byte buffer
public class bytesbuilder {
public byte[] _mbuffer = null;
public int _mlength = 0;

public String  _initialize(BA _ba) throws Exception{
_mbuffer = new byte[(int) (0)];
_mlength = (int) (0);
return "";
}
// inserts the data at the given index
public String  _insertat(int _index,byte[] _data) throws Exception{
byte[] _newbuffer = null;
_newbuffer = new byte[(int) (_mlength+_data.length)];
System.arraycopy(_mbuffer,(int) (0),_newbuffer,(int) (0),_index);
System.arraycopy(_data,(int) (0),_newbuffer,_index,_data.length);
// Shifts the tail right by the insert's length: with length 5, index 2 and 3 new bytes, old bytes
// 2 to 4 land at 5 to 7.
System.arraycopy(_mbuffer,_index,_newbuffer,(int) (_index+_data.length),(int) (_mlength-_index));
_mbuffer = _newbuffer;
_mlength = (int) (_mlength+_data.length);
return "";
}
// returns a copy of the bytes from begin to end - 1
public byte[]  _subarray(int _begin,int _end) throws Exception{
byte[] _result = null;
_result = new byte[(int) (_end-_begin)];
System.arraycopy(_mbuffer,_begin,_result,(int) (0),(int) (_end-_begin));
return _result;
}
}
