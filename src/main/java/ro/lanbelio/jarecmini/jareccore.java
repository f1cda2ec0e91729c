/*
 * Bridges one TCP client to a serial CAT port, with optional challenge authentication, PTT
 * switching, shell commands and UDP audio. All state lives in static fields shared by the event
 * handlers, so _process_globals must create the objects before _initializeapp reads jsn.cfg and
 * either starts listening (autostart) or prints the settings and device lists. _start_connection
 * opens the listener, and _mycatsrvsocket_newconnection opens the serial ports and both
 * AsyncStreams. Client bytes pass through _astreamnet_newdata to the serial port, and serial bytes
 * pass through _astreamcom_newdata back to the client. Errors and timeouts call
 * _reset_connections, and most of them then listen again through _btnstart_action.
 */
package ro.lanbelio.jarecmini;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;
import anywheresoftware.b4a.agraham.byteconverter.ByteConverter;
import anywheresoftware.b4a.agraham.encryption.CipherWrapper;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.SocketWrapper;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.randomaccessfile.AsyncStreams;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.Shell;
import anywheresoftware.b4j.serial.Serial;

import java.io.InputStream;
import java.util.Arrays;

import ro.lanbelio.wt.WT;

public class jareccore {
public static jareccore mostCurrent = new jareccore();
/**
 * Event prefixes given to Initialize calls, such as AStreamNET, AStreamCOM, tmrHeartbeat or
 * UDPdata, resolve through this BA to the matching lowercase underscored handlers loaded below.
 */
public static BA ba = new StandardBA("", "ro.lanbelio.jarecmini.jareccore", null);
public static Common __c;
public static String _version = "";
public static ByteConverter _converter = null;
public static List _localips;
public static boolean _configerror = false;
public static File.TextReaderWrapper _consolereader = null;
public static String _pttmethod = "";
public static String _frametag = "";
public static String _pttoffmarker = "";
public static String _pttonmarker = "";
public static String _lastpttdata = "";
public static Timer _ptttimer;
public static Timer _heartbeattimer;
/**
 * Counts heartbeat ticks since the last traffic; received client data, forwarded serial data and
 * _sendnet all reset it to zero.
 */
public static int _missedhearbeats = 0;
public static int _ptttimeout = 0;
public static byte _heartbeatcode = 0;
/**
 * Set to 1 in _process_globals and written to the client after a PTT timeout.
 */
public static byte _replycode = 0;
public static boolean _autostart = false;
public static SocketWrapper.ServerSocketWrapper _mytcpsrvsock;
public static SocketWrapper.UDPSocket _mysocket;
/**
 * Sequence number of the last accepted UDP audio packet; 0 means the next packet is taken without
 * a gap check.
 */
public static int _lastudpseq = 0;
public static _remoteudpsocket _remotesock;
public static SocketWrapper _clientsock;
public static Serial _mycatsvrser;
public static Serial _myptt;
public static List _allports;
public static List _commands;
public static AsyncStreams _streamcat;
public static AsyncStreams _streamnet;
/**
 * True while a client is attached; it gates forwarding in both directions and blocks a second
 * connection.
 */
public static boolean _con = false;
public static Map _pvalues;
public static int _tcpport = 0;
public static String _baudrate = "";
public static String _catport = "";
public static String _pttport = "";
public static int _udpseq = 0;
public static boolean _mstarted = false;
public static Timer _timdisconnect;
public static boolean _mmic = false;
/**
 * Hex SHA-1 of the secret entered at the console; the handshake in _tcpprocessdata compares the
 * client's decrypted reply against it.
 */
public static String _secrethash = "";
public static boolean _useencryption = false;
public static boolean _rts = false;
public static boolean _dtr = false;
public static boolean _bauthenticated = false;
public static boolean _bauth = false;
/**
 * Set once the client's public key has arrived and the encrypted AES key was sent, so the next
 * packet is taken as the challenge reply.
 */
public static boolean _bwaitauth = false;
public static byte[] _symkey = null;
public static byte[] _rsapriv = null;
public static byte[] _rsapubl = null;
/**
 * _crsaused and _caesused are selectors for _encrypt and _decrypt; _process_globals sets them to 0
 * and 1 so they differ.
 */
public static int _crsaused = 0;
public static int _caesused = 0;
public static byte[] _aesiv = null;
/**
 * _inpiface and _outiface index _daudiodevices; 999 marks an interface not yet chosen.
 */
public static int _inpiface = 0;
public static int _outiface = 0;
public static WT _wt1 = null;
public static String[] _daudiodevices = null;
public static main _main = null;

static {
// The assignments that follow only clear the fields, and _process_globals gives them their working
// objects and values.
ba.loadHtSubs(jareccore.class);
if (ba.getClass().getName().endsWith("ShellBA")) {
ba.raiseEvent2(null, true, "SHELL", false);
ba.raiseEvent2(null, true, "CREATE", true, "ro.lanbelio.jarecmini.jareccore", ba);
}
__c = null;
_version = "";
_converter = null;
_localips = null;
_configerror = false;
_consolereader = null;
_pttmethod = "";
_frametag = "";
_pttoffmarker = "";
_pttonmarker = "";
_lastpttdata = "";
_ptttimer = null;
_heartbeattimer = null;
_missedhearbeats = 0;
_ptttimeout = 0;
_heartbeatcode = 0;
_replycode = 0;
_autostart = false;
_mytcpsrvsock = null;
_mysocket = null;
_lastudpseq = 0;
_remotesock = null;
_clientsock = null;
_mycatsvrser = null;
_myptt = null;
_allports = null;
_commands = null;
_streamcat = null;
_streamnet = null;
_con = false;
_pvalues = null;
_tcpport = 0;
_baudrate = "";
_catport = "";
_pttport = "";
_udpseq = 0;
_mstarted = false;
_timdisconnect = null;
_mmic = false;
_secrethash = "";
_useencryption = false;
_rts = false;
_dtr = false;
_bauthenticated = false;
_bauth = false;
_bwaitauth = false;
_symkey = null;
_rsapriv = null;
_rsapubl = null;
_crsaused = 0;
_caesused = 0;
_aesiv = null;
_inpiface = 0;
_outiface = 0;
_wt1 = null;
_daudiodevices = null;
_main = null;
}

public static Class<?> getObject() {
return jareccore.class;
}

/**
 * Address and port of the last UDP sender, which _udpdata_packetarrived updates and
 * _send_udppacket uses as its destination.
 */
public static class _remoteudpsocket {
public boolean IsInitialized;
public String remhost;
public int remport;

public void Initialize() {
IsInitialized = true;
remhost = "";
remport = 0;
}

@Override
public String toString() {
return BA.TypeToString(this, false);
}
}

/**
 * A serial stream error tears everything down and then logs the same way a normal serial stream
 * termination does.
 */
public static String  _astreamcom_error() throws Exception{
__c.Log("Disconnect1");
_reset_connections();
_astreamcom_terminated();
return "";
}
/**
 * Serial bytes reach the client only while connected and, when authentication is on, only after
 * the handshake succeeded; otherwise they are dropped.
 */
public static String  _astreamcom_newdata(byte[] _buffer) throws Exception{
if (_con==__c.False) { 
if (true) return "";};
if (_bauth==__c.True && _bauthenticated==__c.False) { 
if (true) return "";};
_missedhearbeats = (int) (0);
_streamnet.Write(_buffer);
return "";
}
public static String  _astreamcom_terminated() throws Exception{
__c.Log("Disconnect0");
_reset_connections();
__c.Log("COM disconnected!");
return "";
}
public static String  _astreamnet_error() throws Exception{
_reset_connections();
_astreamnet_terminated();
return "";
}
/**
 * Framed packets from the client are searched for _frametag in the lowercase hex text, so index _i
 * counts hex characters and each byte spans two of them. Without a tag, bytes go straight to the
 * serial port. Connections that still need authentication fall through to _tcpprocessdata.
 */
public static String  _astreamnet_newdata(byte[] _buffer) throws Exception{
int _i = 0;
String _c1 = "";
String _sc = "";
int _pl = 0;
String _p = "";
if (_buffer.length==0) { 
if (true) return "";};
_missedhearbeats = (int) (0);
if (_con==__c.False) { 
if (true) return "";};
// Forwarding is allowed with authentication off, or with it on once the reply has been verified;
// other connected states go to the handshake at the end.
if ((_con==__c.True && _bauth==__c.False) || (_con==__c.True && _bauth==__c.True && _bwaitauth==__c.True && _bauthenticated==__c.True)) { 
// If the serial stream is not open, the packet is dropped.
if (_streamcat.IsInitialized()) { 
_p = _converter.HexFromBytes(_buffer);
_i = _p.toLowerCase().indexOf(_frametag);
if ((_i>=0)) { 
// _c1 is the byte starting at hex offset _i+8, for example "05" from a packet where that byte is
// 0x05.
try { _c1 = _p.substring((int) (_i+8),(int) (_i+10));
// A command packet is exactly 6 bytes (12 hex characters) whose code is numeric and at least 2;
// for example code "05" looks up key Command05.
if (__c.IsNumber(_c1)==__c.True && (int) (Double.parseDouble(_c1))>=2 && _p.length()==12) { 
// The last byte must equal the XOR of the first five, as computed by _hexchecksum; otherwise the
// packet is ignored.
if (_p.substring((int) (_p.length()-2)).toLowerCase().equals(_hexchecksum(_p.substring((int) (0),(int) (_p.length()-2)))) == false) { 
if (true) return "";};
_sc = BA.ObjectToString(_pvalues.GetDefault((Object)("Command"+_c1),(Object)("")));
if (_sc.equals("")==__c.False) { 
// Stored commands have '*' turned into ':', and on Windows '/' into '\', before they are run.
_sc = _sc.replace("*",":");
if (__c.GetSystemProperty("os.name","").toLowerCase().contains("win")) { 
_sc = _sc.replace("/","\\");
 };
// run the command configured for this code, without arguments
Shell _shell = new Shell();
// Completion goes to _shellcmd_processcompleted through the ShellCmd prefix, and the process is
// given a 5000 ms timeout.
_shell.Initialize("ShellCmd",_sc,(List) AbsObjectWrapper.ConvertToWrapper(new List(),(java.util.List)(__c.Null)));
_shell.Run(ba,(long) (5000));
 };
if (true) return "";
 }else {
// A PTT frame needs a decimal digit at hex offset _i+5.
if (__c.IsNumber(_p.substring((int) (_i+5),(int) (_i+6)))==__c.False) { 
if (true) return "";};
// The payload length is read as a decimal number from two hex characters; for example "03" gives 3
// bytes, which is 6 hex characters starting at _i+12.
_pl = (int) (Double.parseDouble(_p.substring((int) (_i+10),(int) (_i+12))));
// Everything after the payload must match the XOR checksum of all text before it; with _i=0 and a
// length of 3, the checksum is read from character 18 onwards.
if (_p.substring((int) (_i+12+_pl*2)).toLowerCase().equals(_hexchecksum(_p.substring((int) (0),(int) (_i+12+_pl*2))).toLowerCase()) == false) { 
if (true) return "";};
_pttaction(_p.substring((int) (_i+12),(int) (_i+12+_pl*2)),_c1);
if (true) return "";
 };
 } 
       catch (Exception e624) {
			ba.setLastException(e624);
if (true) return "";
 };
 }else {
_streamcat.Write(_buffer);
 };
 };
if (true) return "";
 };
_tcpprocessdata(_buffer);
return "";
}
/**
 * After the client disconnects, the connections are reset and the listener is reopened for the
 * next client.
 */
public static String  _astreamnet_terminated() throws Exception{
__c.Log("Poket RxTx disconnected!");
_reset_connections();
_btnstart_action();
return "";
}
/**
 * The busy wait blocks for 500 ms, and then btnStart_Action is queued so it runs later from the
 * message loop instead of inside this call.
 */
public static String  _asyncrestart() throws Exception{
_pause((long) (500));
__c.CallSubDelayed(ba,jareccore.getObject(),"btnStart_Action");
return "";
}
public static String  _btnstart_action() throws Exception{
// Closing an open listener first lets _start_connection bind the same port again.
if (_mytcpsrvsock.IsInitialized()==__c.True) { 
_mytcpsrvsock.Close();
 };
_start_connection();
return "";
}
public static String  _btnstop_action() throws Exception{
__c.Log("Disconnect4");
_reset_connections();
return "";
}
// XOR of all bytes of a hex string, returned as a two-digit hex string
public static String  _hexchecksum(String _hex) throws Exception{
byte[] _data = null;
byte[] _sum = null;
String _result = "";
_data = _converter.HexToBytes(_hex);
_sum = new byte[(int) (1)];
_sum[(int) (0)] = (byte) (0);
{
final int limit = (int) (_data.length-1);
for (int _i = 0; _i <= limit; _i++) {
_sum[(int) (0)] = (byte) (Bit.Xor(_sum[(int) (0)],_data[_i]));
}
};
_result = _converter.HexFromBytes(_sum);
// Pads an odd-length result with a leading zero.
if (_result.length()/(double)2!=__c.Round(_result.length()/(double)2)) { 
_result = "0"+_result;
 };
return _result;
}
public static byte[]  _sha1(byte[] _data) throws Exception{
return new CipherWrapper.MessageDigestWrapper().GetMessageDigest(_data,"SHA-1");
}
/**
 * Runs the authentication handshake on a connection that is not yet verified. The first packet is
 * taken as the client's RSA public key and answered with a new AES key encrypted under it. The
 * second packet must decrypt to a secret whose SHA-1 hex equals _secrethash.
 */
public static String  _tcpprocessdata(byte[] _buffer) throws Exception{
String _p = "";
int _i = 0;
String _rest = "";
if (_buffer.length==0) { 
if (true) return "";};
// Without authentication, five hex characters starting at the tag are cut out and the remaining
// bytes are forwarded. If that hex cannot be converted back, the catch forwards the original
// buffer unchanged.
if (__c.Not(_bauth)) { 
_p = _converter.HexFromBytes(_buffer);
_i = _p.toLowerCase().indexOf(_frametag);
if (_i>=0) { 
try { _rest = _p.substring((int) (0),_i)+_p.substring((int) (_i+5));
if (_rest.length()>0) { 
_streamcat.Write(_converter.HexToBytes(_rest));
 };
 } 
       catch (Exception e10) {
			ba.setLastException(e10);
_streamcat.Write(_buffer);
 };
 }else {
_streamcat.Write(_buffer);
 };
if (true) return "";
 };
if (_bwaitauth) { 
// the client answers with the encrypted secret
byte[] _reply = _decrypt(_buffer,_caesused);
// Both hashes come from HexFromBytes when the secret was entered at the console, so the string
// comparison is exact and case-sensitive.
if (_secrethash.equals(_converter.HexFromBytes(_sha1(_reply)))) { 
_bauthenticated = __c.True;
// An encoded empty string is sent as the success signal; audio starts only after this point when
// authentication is on.
_sendnet(_converter.StringToBytes("","UTF8"));
__c.Log("Authenticated");
if (_mmic) { 
_startaudio();
 };
 }else {
// On failure the client gets FAIL, the busy waits block event handling, and the listener is torn
// down and reopened.
_sendnet(_converter.StringToBytes("FAIL\n","UTF8"));
__c.Log("Disconnect6");
_pause((long) (1000));
_btnstop_action();
_pause((long) (100));
_btnstart_action();
 };
 }else {
// first packet carries the client's RSA public key; answer with a new AES key encrypted with it
_generatesymkey();
_rsapubl = new byte[_buffer.length];
_converter.ArrayCopy(_buffer,(int) (0),_rsapubl,(int) (0),_buffer.length);
_bwaitauth = __c.True;
_sendnet(_encrypt(_symkey,_crsaused));
__c.Log("Authenticating ...");
 };
return "";
}
public static String  _debug_cb(String _line) throws Exception{
__c.Log(_line);
return "";
}
/**
 * switchObjectToInt maps _method to case 0 when it equals _crsaused (RSA) and case 1 when it
 * equals _caesused (AES); any other value returns the input unchanged.
 */
public static byte[]  _decrypt(byte[] _data,int _method) throws Exception{
CipherWrapper _cipher = new CipherWrapper();
switch (BA.switchObjectToInt(_method,_crsaused,_caesused)) {
case 0: {
CipherWrapper.KeyPairGeneratorWrapper _kpg = new CipherWrapper.KeyPairGeneratorWrapper();
// The key pair generator is only used to rebuild a private key from _rsapriv; no new key pair is
// generated.
_kpg.Initialize("RSA",(int) (512));
_cipher.Initialize("RSA/ECB/NoPadding");
_kpg.PrivateKeyFromBytes(_rsapriv);
return _cipher.Decrypt(_data,_kpg.getPrivateKey(),__c.False);
 }
case 1: {
CipherWrapper.KeyGeneratorWrapper _kg = new CipherWrapper.KeyGeneratorWrapper();
_kg.Initialize("AES");
_kg.KeyFromBytes(_symkey);
_cipher.Initialize("AES/CBC/PKCS5Padding");
_cipher.setInitialisationVector(_aesiv);
// A failed AES decrypt returns a single byte instead of throwing, so the caller's hash comparison
// decides the outcome.
try { return _cipher.Decrypt(_data,_kg.getKey(),__c.True);
 } 
       catch (Exception e17) {
			ba.setLastException(e17);
return new byte[]{(byte) 0};
 }
 }
default:
return _data;
}
}
// busy wait for the given number of milliseconds
public static String  _pause(long _ms) throws Exception{
long _endtime = DateTime.getNow()+_ms;
do {
} while (DateTime.getNow()<_endtime);
return "";
}
/**
 * Tears down in order: heartbeat, both streams, the CAT serial port, a separate PTT port, the
 * client socket, audio and the listener. Each step that may fail on a half-open state is caught so
 * the later steps still run. Because the listener is closed too, every caller must call
 * _btnstart_action or _start_connection before clients can connect again.
 */
public static String  _reset_connections() throws Exception{
_missedhearbeats = (int) (0);
_heartbeattimer.setEnabled(__c.False);
try { if (_streamnet.IsInitialized()) { 
_streamnet.Close();
 };
if (_streamcat.IsInitialized()) { 
_streamcat.Close();
 };
 } 
       catch (Exception e8) {
			ba.setLastException(e8);
_missedhearbeats = (int) (0);
 };
try { _mycatsvrser.Close();
 } 
       catch (Exception e13) {
			ba.setLastException(e13);
_missedhearbeats = (int) (0);
 };
// A PTT port is only opened when a PTT method is set and it differs from the CAT port, so only
// then is it closed here.
try { if (_pttmethod.equals("")==__c.False && _catport.equals(_pttport)==__c.False) { 
_myptt.Close();
 };
 } 
       catch (Exception e19) {
			ba.setLastException(e19);
_missedhearbeats = (int) (0);
 };
if (_clientsock.IsInitialized()) { 
_clientsock.Close();
 };
if (_mmic) { 
_stopaudio();
 };
_mytcpsrvsock.Close();
_con = __c.False;
// Authentication flags are cleared here only when _useencryption is set;
// _mycatsrvsocket_newconnection clears them again for each new client.
if (_useencryption) { 
_bwaitauth = __c.False;
_bauthenticated = __c.False;
 };
if (_mmic) { 
_stopaudio();
 };
return "";
}
/**
 * Uses the same selector scheme as _decrypt, but an unknown method returns an empty array. RSA
 * encrypts with the client's public key from _rsapubl, and AES uses _symkey with _aesiv.
 */
public static byte[]  _encrypt(byte[] _data,int _method) throws Exception{
CipherWrapper _cipher = new CipherWrapper();
byte[] _result = new byte[(int) (0)];
switch (BA.switchObjectToInt(_method,_crsaused,_caesused)) {
case 0: {
CipherWrapper.KeyPairGeneratorWrapper _kpg = new CipherWrapper.KeyPairGeneratorWrapper();
_kpg.Initialize("RSA",(int) (512));
_kpg.PublicKeyFromBytes(_rsapubl);
_cipher.Initialize("RSA/ECB/NoPadding");
_result = _cipher.Encrypt(_data,_kpg.getPublicKey(),__c.False);
break; }
case 1: {
CipherWrapper.KeyGeneratorWrapper _kg = new CipherWrapper.KeyGeneratorWrapper();
_kg.Initialize("AES");
_kg.KeyFromBytes(_symkey);
_cipher.Initialize("AES/CBC/PKCS5Padding");
_cipher.setInitialisationVector(_aesiv);
_result = _cipher.Encrypt(_data,_kg.getKey(),__c.True);
break; }
default:
break;
}
return _result;
}
/**
 * If the generated key is not 16 bytes, one more key is generated; its length is not checked
 * again.
 */
public static String  _generatesymkey() throws Exception{
CipherWrapper.KeyGeneratorWrapper _kg = new CipherWrapper.KeyGeneratorWrapper();
_kg.Initialize("AES");
_kg.GenerateKey();
_symkey = _kg.KeyToBytes();
if (_symkey.length!=16) { 
__c.Log("symkeylen <> 16");
_kg.Initialize("AES");
_kg.GenerateKey();
_symkey = _kg.KeyToBytes();
 };
return "";
}
/**
 * Splits on a separator that must be one character, since the scan advances by one past each
 * match. For example, "a,b,,c" gives a, b, "" and c, and "a," gives only a because an empty tail
 * is not added.
 */
public static List  _splitstring(String _text,String _separator) throws Exception{
List _parts = new List();
_parts.Initialize();
while (_text.indexOf(_separator)!=-1) {
_parts.Add((Object)(_text.substring((int) (0),_text.indexOf(_separator))));
_text = _text.substring((int) (_text.indexOf(_separator)+1));
}
if (_text.length()>0) { 
_parts.Add((Object)(_text));
 };
return _parts;
}
/**
 * Loads settings from jsn.cfg in the application directory, using defaults for missing keys, and
 * writes every value back so missing keys appear in the saved file. It also collects local IPv4
 * addresses and asks for the secret when no hash is stored. Each missing required setting sets
 * _configerror. Only with autostart on and no error does it start listening; otherwise it prints
 * the settings, serial ports and audio devices.
 */
public static String  _initializeapp(String[] _args) throws Exception{
int _i = 0;
String _line = "";
String _line1 = "";
String _line2 = "";
String _line3 = "";
String _tmpstr = "";
List _fr = null;
String _theaderrec = "";
int _ii = 0;
String _nline = "";
JavaObject _jo = null;
_mstarted = __c.False;
_timdisconnect.Initialize(ba,"timDisconnect",(long) (3000));
if (__c.File.Exists(__c.File.getDirApp(),"jsn.cfg")) { 
_pvalues = __c.File.ReadMap(__c.File.getDirApp(),"jsn.cfg");
 }else {
// A missing file leaves an empty map, so every GetDefault below returns its default.
_pvalues.Initialize();
 };
if (__c.Not(__c.File.Exists(__c.File.getDirApp(),"configs"))) { 
__c.File.MakeDir(__c.File.getDirApp(),"configs");
 }else 
{ if (__c.Not(__c.File.IsDirectory(__c.File.getDirApp(),"configs"))) { 
__c.File.MakeDir(__c.File.getDirApp(),"configs");
 };};
_tcpport = (int) (BA.ObjectToNumber(_pvalues.GetDefault((Object)("nwPort"),(Object)(0))));
_baudrate = BA.ObjectToString(_pvalues.GetDefault((Object)("sBaudrate"),(Object)("38400")));
_catport = BA.ObjectToString(_pvalues.GetDefault((Object)("sCATport"),(Object)("")));
_pttport = BA.ObjectToString(_pvalues.GetDefault((Object)("sPTTport"),(Object)("")));
_ptttimeout = (int) (BA.ObjectToNumber(_pvalues.GetDefault((Object)("iPTTtimeout"),(Object)(30))));
// Out-of-range values fall back to 30 seconds; for example, -5 or 100000 both become 30.
if (_ptttimeout<0 || _ptttimeout>99999) { 
_ptttimeout = (int) (30);};
_secrethash = BA.ObjectToString(_pvalues.GetDefault((Object)("sHSecret"),(Object)("")));
_useencryption = BA.ObjectToBoolean(_pvalues.GetDefault((Object)("bUseEncryption"),(Object)(__c.False)));
_bauth = BA.ObjectToBoolean(_pvalues.GetDefault((Object)("bUseAuthentication"),(Object)(__c.False)));
_mmic = BA.ObjectToBoolean(_pvalues.GetDefault((Object)("bUseAudio"),(Object)(__c.False)));
_inpiface = (int) (BA.ObjectToNumber(_pvalues.GetDefault((Object)("iRecInterface"),(Object)(999))));
_outiface = (int) (BA.ObjectToNumber(_pvalues.GetDefault((Object)("iPlayInterface"),(Object)(999))));
_daudiodevices = _wt1.getAudioDevices();
_rts = BA.ObjectToBoolean(_pvalues.GetDefault((Object)("bRTSpower"),(Object)(__c.False)));
_dtr = BA.ObjectToBoolean(_pvalues.GetDefault((Object)("bDTRpower"),(Object)(__c.False)));
// Auto-selects the first device whose entry starts with 'I' as the input and the first starting
// with 'O' as the output, filling only interfaces still at 999. For example, ["O..","I..","I.."]
// gives output 0 and input 1.
if (_inpiface==999 || _outiface==999) { 
{
final int step68 = 1;
final int limit68 = (int) (_daudiodevices.length-1);
_i = (int) (0) ;
for (;_i <= limit68 ;_i = _i + step68 ) {
if (_daudiodevices[_i]!= null) { 
if (_daudiodevices[_i].charAt((int) (0))==BA.ObjectToChar("I") && _inpiface==999) { 
_inpiface = _i;
 }else if(_daudiodevices[_i].charAt((int) (0))==BA.ObjectToChar("O") && _outiface==999) { 
_outiface = _i;
 };
 };
 }
};
 };
_pttmethod = BA.ObjectToString(_pvalues.GetDefault((Object)(""),(Object)("")));
if (_useencryption) { 
// Encryption is switched off whatever the file says, so false is what gets saved back.
_useencryption = __c.False;};
_pvalues.Put((Object)("nwPort"),(Object)(_tcpport));
_pvalues.Put((Object)("sBaudrate"),(Object)(_baudrate));
_pvalues.Put((Object)("sCATport"),(Object)(_catport));
_pvalues.Put((Object)("sPTTport"),(Object)(_pttport));
_pvalues.Put((Object)("iPTTtimeout"),(Object)(_ptttimeout));
_pvalues.Put((Object)("sHSecret"),(Object)(_secrethash));
_pvalues.Put((Object)("bUseEncryption"),(Object)(_useencryption));
_pvalues.Put((Object)("bUseAuthentication"),(Object)(_bauth));
_pvalues.Put((Object)("bUseAudio"),(Object)(_mmic));
_pvalues.Put((Object)("iRecInterface"),(Object)(_inpiface));
_pvalues.Put((Object)("iPlayInterface"),(Object)(_outiface));
_pvalues.Put((Object)("bRTSpower"),(Object)(_rts));
_pvalues.Put((Object)("bDTRpower"),(Object)(_dtr));
_pvalues.Put((Object)(""),(Object)(_pttmethod));
_missedhearbeats = (int) (0);
_heartbeattimer.Initialize(ba,"tmrHeartbeat",(long) (1000));
_autostart = BA.ObjectToBoolean(_pvalues.GetDefault((Object)("bAutostart"),(Object)(__c.False)));
_pvalues.Put((Object)("bAutostart"),(Object)(_autostart));
_fr = new List();
_fr = _splitstring(_wt1.getAllLocalIPs(),",");
_localips.Initialize();
{
final int step118 = 1;
final int limit118 = (int) (_fr.getSize()-1);
_i = (int) (0) ;
for (;_i <= limit118 ;_i = _i + step118 ) {
_theaderrec = BA.ObjectToString(_fr.Get(_i));
// Skips loopback 127.0.0.x addresses, entries containing ':' and blank entries, and strips '/'
// from the rest.
if (_theaderrec.contains("127.0.0.")==__c.False && _theaderrec.contains(":")==__c.False && _theaderrec!= null && _theaderrec.trim().equals("")==__c.False) { 
_localips.Add((Object)(_theaderrec.replace("/","")));
 };
 }
};
_localips.Sort(__c.False);
__c.Log(" ");
__c.DateTime.setDateFormat("yyyy/MM/dd");
__c.DateTime.setTimeFormat("");
_tmpstr = "";
_tmpstr = __c.DateTime.Date(__c.DateTime.getNow())+"--"+__c.DateTime.Time(__c.DateTime.getNow());
__c.Log("jarecmini version "+_version+"  ("+_tmpstr+")");
// With no stored hash, one console line is read from System.in and only its SHA-1 hex is kept and
// saved.
if (_secrethash.trim().equals("")) { 
__c.Log(" ");
_jo = new JavaObject();
_jo.InitializeStatic("java.lang.System");
_consolereader.Initialize((InputStream)(_jo.GetField("in")));
__c.Log("Enter secret: ");
_line = _consolereader.ReadLine().trim();
_secrethash = _converter.HexFromBytes(_sha1(_converter.StringToBytes(_line,"UTF8")));
_pvalues.Put((Object)("sHSecret"),(Object)(_secrethash));
 };
__c.Log(" ");
if (_tcpport==0) { 
__c.Log("Please set valid TCP port in the jsn.cfg configuration file (nwPort");
_configerror = __c.True;
 };
if (_baudrate.equals("")) { 
__c.Log("Please set valid Baudrate in the jsn.cfg configuration file (sBaudrate)");
_configerror = __c.True;
 };
if (_catport.equals("")) { 
__c.Log("Please set valid Serial port for CAT in the jsn.cfg configuration file (sCATport)");
_configerror = __c.True;
 };
if (_pttmethod.equals("")==__c.False && _pttmethod.equals("")==__c.False && _pttport.equals("")) { 
__c.Log("Please set valid Serial port for PTT in the jsn.cfg configuration file (sPTport)");
_configerror = __c.True;
 };
// The map now holds the auto-selected indices, so 999 remains only when no matching device was
// found.
if (_mmic) { 
_inpiface = (int) (BA.ObjectToNumber(_pvalues.GetDefault((Object)("iRecInterface"),(Object)(999))));
if (_inpiface==999) { 
__c.Log("Please set a valid Rec interface in the jsn.cfg configuration file");
_configerror = __c.True;
 };
_outiface = (int) (BA.ObjectToNumber(_pvalues.GetDefault((Object)("iPlayInterface"),(Object)(999))));
if (_outiface==999) { 
__c.Log("Please set a valid Play interface in the jsn.cfg configuration file");
_configerror = __c.True;
 };
 };
// Saves the settings before starting or exiting, so the file gains all defaults on the first run.
_savesettings();
if (_autostart && _configerror==__c.False) { 
_start_connection();
// In B4J this call blocks and runs the event loop; every later event handler runs inside it.
__c.StartMessageLoop(ba);
// Collects keys Command02 to Command99 that are not empty, each prefixed with its two-digit code;
// for example, Command07=x becomes "07x".
_commands.Initialize();
{
final int step187 = 1;
final int limit187 = (int) (99);
_ii = (int) (2) ;
for (;_ii <= limit187 ;_ii = _ii + step187 ) {
_nline = BA.ObjectToString(_pvalues.GetDefault((Object)("Command"+__c.NumberFormat(_ii,(int) (2),(int) (0))),(Object)("")));
if (_nline.equals("")==__c.False) { 
_commands.Add((Object)(__c.NumberFormat(_ii,(int) (2),(int) (0))+_nline));
 };
 }
};
 }else {
if (_configerror==__c.False) { 
__c.Log(" ");};
_line = "Current settings:"+__c.CRLF+"  TCP port: "+BA.NumberToString(_tcpport)+__c.CRLF;
_line = _line+"  Baudrate: "+_baudrate+__c.CRLF;
_line = _line+""+_catport+__c.CRLF;
_line = _line+""+_pttport+__c.CRLF;
_line = _line+"  Use Audio: "+BA.ObjectToString(_mmic)+__c.CRLF;
_line = _line+"  Power over RTS: "+BA.ObjectToString(_rts)+__c.CRLF;
_line = _line+"  Power over DTR: "+BA.ObjectToString(_dtr)+__c.CRLF;
_line = _line+""+_pttmethod+__c.CRLF;
// Indexing with 999 or any other out-of-range interface throws and is reported as an invalid
// device instead of stopping the listing.
try { if (_daudiodevices[_outiface]!= null) { 
_line = _line+"  Audio Out Interface: ("+BA.NumberToString(_outiface)+") - "+_daudiodevices[_outiface].substring((int) (3))+__c.CRLF;
 };
 } 
       catch (Exception e201) {
			ba.setLastException(e201);
__c.Log("Invalid audio OUT device");
 };
try { if (_daudiodevices[_inpiface]!= null) { 
_line = _line+"  Audio In Interface: ("+BA.NumberToString(_inpiface)+") - "+_daudiodevices[_inpiface].substring((int) (3))+__c.CRLF;
 };
 } 
       catch (Exception e211) {
			ba.setLastException(e211);
__c.Log("Invalid audio IN device");
 };
_line = _line+"  Use authentication: "+BA.ObjectToString(_bauth)+__c.CRLF;
if (_bauth) { 
_line = _line+"  Secret Hash: "+_secrethash+__c.CRLF;};
_line = _line+"***********"+__c.CRLF+__c.CRLF;
_line = _line+"Available com ports:"+__c.CRLF;
_allports = _mycatsvrser.ListPorts();
{
final int step217 = 1;
final int limit217 = (int) (_allports.getSize()-1);
_i = (int) (0) ;
for (;_i <= limit217 ;_i = _i + step217 ) {
_line = _line+"   "+BA.ObjectToString(_allports.Get(_i))+__c.CRLF;
 }
};
__c.Log(_line);
_line1 = "";
_line2 = "";
_line3 = "";
_line1 = "Available Audio IN devices:"+__c.CRLF;
_line2 = "Available Audio OUT devices:"+__c.CRLF;
_line3 = "Unsupported devices:"+__c.CRLF;
if (_daudiodevices.length>0) { 
{
final int step225 = 1;
final int limit225 = (int) (_daudiodevices.length-1);
_i = (int) (0) ;
for (;_i <= limit225 ;_i = _i + step225 ) {
// Device entries carry a type letter in character 0, a two-character number in characters 1-2 and
// the name after that; for example, "I03Mic" is listed as "(03) Mic".
if (_daudiodevices[_i]!= null) { 
if (_daudiodevices[_i].toLowerCase().startsWith("i")) { 
_line1 = _line1+"   ("+_daudiodevices[_i].substring((int) (1),(int) (3))+") "+_daudiodevices[_i].substring((int) (3))+__c.CRLF;
 }else if(_daudiodevices[_i].toLowerCase().startsWith("o")) { 
_line2 = _line2+"   ("+_daudiodevices[_i].substring((int) (1),(int) (3))+") "+_daudiodevices[_i].substring((int) (3))+__c.CRLF;
 }else {
_line3 = _line3+"   ("+_daudiodevices[_i].substring((int) (1),(int) (3))+") "+_daudiodevices[_i].substring((int) (3))+__c.CRLF;
 };
 };
 }
};
 };
__c.Log(_line1+__c.CRLF);
__c.Log(_line2+__c.CRLF);
if (_line3.length()>0) { 
_theaderrec = "Invalid Audio devices:"+__c.CRLF;
_theaderrec = _theaderrec+_line3;
__c.Log(_line3+__c.CRLF);
 };
__c.Log("If ok, set bAutostart=true in the jsn.cfg file and run again");
 };
return "";
}
public static String  _mic_level(int _tavg) throws Exception{
return "";
}
/**
 * A listener error resets everything, busy waits 500 ms and listens again.
 */
public static String  _mycatsrvsocket_error() throws Exception{
__c.Log("NET error - disconnected!");
__c.Log("Disconnect11");
_reset_connections();
_pause((long) (500));
_btnstart_action();
return "";
}
/**
 * Accepts one client at a time, since a connection arriving while _con is true is ignored. It then
 * opens the CAT port (and a separate PTT port if configured) and starts the serial stream. A busy
 * serial port aborts the connection and goes back to listening.
 */
public static String  _mycatsrvsocket_newconnection(boolean _successful,SocketWrapper _newsocket) throws Exception{
int _br = 0;
if (_con==__c.True) { 
if (true) return "";};
if (_successful) { 
_clientsock = _newsocket;
_bauthenticated = __c.False;
_bwaitauth = __c.False;
// Prefix mode frames each message with a 4-byte length, so every NewData event delivers one whole
// message from the client.
_streamnet.InitializePrefix(ba,_clientsock.getInputStream(),__c.False,_clientsock.getOutputStream(),"AStreamNET");
_con = __c.True;
_heartbeattimer.setEnabled(__c.True);
// Without authentication, audio starts immediately; with it, audio waits for a successful
// handshake in _tcpprocessdata.
if (_bauth==__c.False) { 
if (_mmic) { 
_startaudio();
 };
 };
__c.Log("Remote IP Address: "+_newsocket.getRemoteAddress());
// Initialize followed by Close releases a port left open from an earlier session before it is
// opened again.
_mycatsvrser.Initialize("");
_mycatsvrser.Close();
try { _mycatsvrser.Open(_catport);
_mycatsvrser.setRTS(_rts);
_mycatsvrser.setDTR(_dtr);
 } 
       catch (Exception e44) {
			ba.setLastException(e44);
// Only a busy port aborts the connection; other open errors are swallowed and setup continues.
if (__c.LastException(ba).getMessage().toLowerCase().contains("busy")) { 
__c.Log(_catport+" busy! Disconnecting ...");
__c.Log("disconnect socket");
_reset_connections();
_mytcpsrvsock.Listen();
if (true) return "";
 };
 };
// A non-numeric baud rate falls back to 9600; the ports use 8 data bits, 1 stop bit and parity 0.
if (__c.IsNumber(_baudrate)) { 
_br = (int) (Double.parseDouble(_baudrate));
 }else {
_br = (int) (9600);
 };
_mycatsvrser.SetParams(_br,(int) (8),(int) (1),(int) (0));
if (_pttmethod.equals("")==__c.False && _catport.equals(_pttport)==__c.False) { 
_myptt.Initialize("");
_myptt.Close();
try { _myptt.Open(_pttport);
_myptt.SetParams(_br,(int) (8),(int) (1),(int) (0));
// RTS and DTR on the separate PTT port start low.
_myptt.setRTS(__c.False);
_myptt.setDTR(__c.False);
 } 
       catch (Exception e70) {
			ba.setLastException(e70);
if (__c.LastException(ba).getMessage().toLowerCase().contains("busy")) { 
__c.Log(_pttport+" busy! Disconnecting ...");
__c.Log("Disconnect9");
_reset_connections();
_mytcpsrvsock.Listen();
if (true) return "";
 };
 };
 };
_streamcat.Initialize(ba,_mycatsvrser.GetInputStream(),_mycatsvrser.GetOutputStream(),"AStreamCOM");
 }else {
// A failed accept resets and, after 500 ms, listens again.
__c.Log("Disconnect10");
_reset_connections();
_pause((long) (500));
_btnstart_action();
 };
return "";
}
public static String  _mysocket_connected(boolean _successful) throws Exception{
return "";
}
/**
 * Creates every shared object and sets the fixed values; _initializeapp and all handlers
 * dereference these objects, so this must run first. _version, _frametag and both PTT markers are
 * set from BA.__b calls.
 */
public static String  _process_globals() throws Exception{
_version = "";
_version = BA.__b(new byte[]{}, 781203);
_converter = new ByteConverter();
_localips = new List();
_configerror = __c.False;
_consolereader = new File.TextReaderWrapper();
_pttmethod = "";
_frametag = "";
_frametag = BA.__b(new byte[]{}, 558763);
_pttoffmarker = "";
_pttoffmarker = BA.__b(new byte[]{}, 134349);
_pttonmarker = "";
_pttonmarker = BA.__b(new byte[]{}, 306612);
_lastpttdata = "";
_ptttimer = new Timer();
_heartbeattimer = new Timer();
_missedhearbeats = (int) (0);
_ptttimeout = (int) (0);
_heartbeatcode = (byte) (0);
_heartbeatcode = (byte) (0);
_replycode = (byte) (0);
_replycode = (byte) (1);
_autostart = __c.False;
_mytcpsrvsock = new SocketWrapper.ServerSocketWrapper();
_mysocket = new SocketWrapper.UDPSocket();
_lastudpseq = (int) (0);
_remotesock = new _remoteudpsocket();
_clientsock = new SocketWrapper();
_mycatsvrser = new Serial();
_myptt = new Serial();
_allports = new List();
_commands = new List();
_streamcat = new AsyncStreams();
_streamnet = new AsyncStreams();
_con = __c.False;
_pvalues = new Map();
_tcpport = (int) (0);
_baudrate = "";
_catport = "";
_pttport = "";
_udpseq = (int) (0);
_mstarted = __c.False;
_timdisconnect = new Timer();
_mmic = __c.False;
_secrethash = "";
_useencryption = __c.False;
_rts = __c.False;
_dtr = __c.False;
_bauthenticated = __c.False;
_bauth = __c.False;
_bwaitauth = __c.False;
_symkey = new byte[(int) (0)];
_rsapriv = new byte[(int) (0)];
_rsapubl = new byte[(int) (0)];
_crsaused = (int) (0);
_crsaused = (int) (0);
_caesused = (int) (0);
_caesused = (int) (1);
_aesiv = new byte[(int) (0)];
_aesiv = new byte[(int) (16)];
_inpiface = (int) (0);
_outiface = (int) (0);
_wt1 = new WT();
_daudiodevices = new String[(int) (0)];
Arrays.fill(_daudiodevices,"");
return "";
}
/**
 * With a client attached, it stops, restarts at once, and also queues AsyncRestart, which restarts
 * the listener again about 500 ms later.
 */
public static String  _re_connect() throws Exception{
__c.Log("reconnect");
if (_con) { 
_btnstop_action();
__c.CallSubDelayed(ba,jareccore.getObject(),"AsyncRestart");
_btnstart_action();
 };
return "";
}
public static String  _savesettings() throws Exception{
__c.File.WriteMap(__c.File.getDirApp(),"jsn.cfg",_pvalues);
return "";
}
/**
 * Prefixes the payload with a 4-byte little-endian sequence number counted from _startaudio. For
 * example, sequence 1 with 3 data bytes gives a 7-byte packet beginning 01 00 00 00.
 */
public static String  _send_udppacket(byte[] _data) throws Exception{
SocketWrapper.UDPSocket.UDPPacket _mpacket = null;
byte[] _cdata = null;
int[] _seqnr = null;
_mpacket = new SocketWrapper.UDPSocket.UDPPacket();
_cdata = new byte[(int) (_data.length+4)];
;
_seqnr = new int[(int) (1)];
;
_udpseq = (int) (_udpseq+1);
_seqnr[(int) (0)] = _udpseq;
// 4-byte little-endian sequence number followed by the payload
_converter.setLittleEndian(__c.True);
_converter.ArrayCopy(_converter.IntsToBytes(_seqnr),(int) (0),_cdata,(int) (0),(int) (4));
_converter.ArrayCopy(_data,(int) (0),_cdata,(int) (4),_data.length);
_mpacket.Initialize(_cdata,_remotesock.remhost,_remotesock.remport);
_mysocket.Send(_mpacket);
return "";
}
/**
 * Cases follow the order of the strings matched by switchObjectToInt: case 0 writes the hex
 * payload to the CAT stream, case 1 drives RTS and case 2 drives DTR. The line is on the CAT port
 * when it shares the PTT port and on the separate PTT port otherwise. The marker then decides the
 * on or off state.
 */
public static String  _pttaction(String _data,String _marker) throws Exception{
switch (BA.switchObjectToInt(_pttmethod,"","","")) {
case 0: {
if (_data.length()>0) { 
_streamcat.Write(_converter.HexToBytes(_data));
 };
break; }
case 1: {
if (_catport.equals(_pttport)) { 
if (_marker.equals(_pttoffmarker)) { 
_mycatsvrser.setRTS(__c.False);
 }else if(_marker.equals(_pttonmarker)) { 
_mycatsvrser.setRTS(__c.True);
 };
 }else {
if (_marker.equals(_pttoffmarker)) { 
_myptt.setRTS(__c.False);
 }else if(_marker.equals(_pttonmarker)) { 
_myptt.setRTS(__c.True);
 };
 };
break; }
case 2: {
if (_catport.equals(_pttport)) { 
if (_marker.equals(_pttoffmarker)) { 
_mycatsvrser.setDTR(__c.False);
 }else if(_marker.equals(_pttonmarker)) { 
_mycatsvrser.setDTR(__c.True);
 };
 }else {
if (_marker.equals(_pttoffmarker)) { 
_myptt.setDTR(__c.False);
 }else if(_marker.equals(_pttonmarker)) { 
_myptt.setDTR(__c.True);
 };
 };
break; }
default:
break;
}
// The off payload is kept so the PTT timeout can replay it; turning on arms a one-shot timer of
// _ptttimeout seconds, for example 30 gives 30000 ms.
if (_marker.equals(_pttoffmarker)) { 
_lastpttdata = _data;
_wt1.ptt = __c.False;
 }else if(_marker.equals(_pttonmarker)) { 
_wt1.ptt = __c.True;
if (_ptttimeout>0) { 
_ptttimer.Initialize(ba,"tmrPTT",(long) (_ptttimeout*1000));
_ptttimer.setEnabled(__c.True);
 };
 }else {
__c.StartMessageLoop(ba);
 };
return "";
}
/**
 * Logs the output or the error and then exits the application.
 */
public static String  _shellapp_processcompleted(boolean _success,int _exitcode,String _stdout,String _stderr) throws Exception{
if (_success && _exitcode==0) { 
__c.Log(_stdout);
 }else {
__c.Log("Error: "+_stderr);
 };
__c.ExitApplication();
return "";
}
/**
 * Commands started from client packets only log failures; success is silent.
 */
public static String  _shellcmd_processcompleted(boolean _success,int _exitcode,String _stdout,String _stderr) throws Exception{
if (_success==__c.False || _exitcode!=0) { 
__c.Log("Error: "+_stderr);
 };
return "";
}
/**
 * Stops any running audio first so a restart begins clean. It opens at 8000 Hz, 16-bit mono on the
 * chosen interfaces. If that fails, no UDP socket is opened.
 */
public static String  _startaudio() throws Exception{
if (_mmic) { 
_stopaudio();
try { _mstarted = _wt1.Initialize(ba,(float) (8000),(int) (16),(int) (1),_inpiface,_outiface,_mstarted);
 } 
       catch (Exception e6) {
			ba.setLastException(e6);
_mstarted = __c.False;
 };
if (__c.Not(_mstarted)) { 
__c.Log("Invalid audio selection!");
if (true) return "";
 };
// UDP uses the same port number as TCP, with a 132-byte receive buffer: the 4-byte sequence header
// plus up to 128 bytes of audio.
_mysocket.Initialize(ba,"UDPdata",_tcpport,(int) (132));
_wt1.startPlay();
_wt1.startRec();
_udpseq = (int) (0);
 };
return "";
}
public static void  _start_connection() throws Exception{
new ResumableSub_StartConnection(null).resume(ba, null);
}
/**
 * Resumable state machine: states 1/3 close an open listener, 6 binds and listens with catchState
 * 23, and 7 to 21 log the local IPs. On an error, state 23 logs it and sleeps 1 s to resume at 27.
 * State 27 closes the listener, busy waits another 5 s and starts a fresh attempt.
 */
public static class ResumableSub_StartConnection extends BA.ResumableSub {
public ResumableSub_StartConnection(jareccore parent) {
this.parent = parent;
}
jareccore parent;
String _s = "";
int _i = 0;
int step15;
int limit15;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
try {

        switch (state) {
            case -1:
return;

case 0:
state = 1;
break;

case 1:
state = 4;
if (_mytcpsrvsock.IsInitialized()) { 
this.state = 3;
}if (true) break;

case 3:
state = 4;
_mytcpsrvsock.Close();
break;

case 4:
state = 24;
this.catchState = 23;
this.state = 6;
if (true) break;

case 6:
state = 7;
this.catchState = 23;
_mytcpsrvsock.Initialize(ba,_tcpport,"myCATsrvSocket");
_mytcpsrvsock.Listen();
__c.Log(" ");
break;

case 7:
state = 21;
if (_localips.getSize()==0) { 
this.state = 9;
}else {
this.state = 11;
}if (true) break;

case 9:
state = 21;
__c.Log("No local socket available!");
break;

case 11:
state = 12;
_s = "";
_i = 0;
break;

case 12:
state = 15;
step15 = 1;
limit15 = (int) (_localips.getSize()-1);
_i = (int) (0) ;
state = 25;
break;

case 14:
state = 26;
// Builds the list as "; ip1; ip2" from the sorted local addresses.
_s = _s+"; "+BA.ObjectToString(_localips.Get(_i));
break;

case 15:
state = 20;
if (_s.endsWith(";")) { 
this.state = 17;
}if (true) break;

case 17:
state = 20;
_s = _s.substring((int) (0),(int) (_s.length()-1));
break;

case 20:
state = 21;
break;

case 21:
state = 24;
__c.Log("  ");
__c.Log("  ");
__c.Log("Listening for connections on the following IPs: "+_s);
__c.Log("On TCP/UDP port:"+BA.NumberToString(_tcpport));
break;

case 23:
state = 24;
this.catchState = 0;
__c.Log("Error opening socket: "+__c.LastException(ba).getMessage());
// Sleep hands control back to the message loop and resumes this object later at state 27.
__c.Sleep(ba,this,(int) (1000));
this.state = 27;
return;

case 24:
state = -1;
this.catchState = 0;
break;

case 25:
state = 15;
if ((step15 > 0 && _i <= limit15) || (step15 < 0 && _i >= limit15)) this.state = 14;
if (true) break;

case 26:
state = 25;
_i = ((int)(0 + _i + step15)) ;
break;

case 27:
state = 24;
// retry listening after a fixed delay
_mytcpsrvsock.Close();
__c.Log("Waiting for 5s before retrying to listen");
_pause((long) (5000));
_start_connection();
break;

default:
break;
            }
        }
catch (Exception e0) {

// A catchState of 0 means no handler is active for the current state, so the exception propagates.
if (catchState == 0)
    throw e0;
else {
    state = catchState;
ba.setLastException(e0);}
            }
        }
    }
}
/**
 * Releases PTT and stops audio; failures are ignored so teardown can go on.
 */
public static String  _stopaudio() throws Exception{
try { _wt1.ptt = __c.False;
_wt1.stop();
_mstarted = __c.False;
 } 
       catch (Exception e5) {
			ba.setLastException(e5);
 };
return "";
}
public static String  _timdisconnect_tick() throws Exception{
__c.Log("Disconnect12");
_reset_connections();
return "";
}
/**
 * Runs every 1000 ms while connected. After 6 quiet ticks it sends the heartbeat byte once. Beyond
 * 10 ticks, that is at the 11th second without traffic, it resets the connection and listens
 * again.
 */
public static String  _tmrheartbeat_tick() throws Exception{
if (_con==__c.False) { 
_missedhearbeats = (int) (0);
_heartbeattimer.setEnabled(__c.False);
if (true) return "";
 };
_missedhearbeats = (int) (_missedhearbeats+1);
if (_missedhearbeats==6) { 
_streamnet.Write(new byte[]{_heartbeatcode});
 }else if(_missedhearbeats>10) { 
__c.Log("Disconnect5");
_reset_connections();
_pause((long) (500));
_btnstart_action();
_missedhearbeats = (int) (0);
 };
return "";
}
/**
 * One-shot timer: it sends the stored off payload, tells the client with _replycode, waits 500 ms
 * and sends the off payload again.
 */
public static String  _tmrptt_tick() throws Exception{
_ptttimer.setEnabled(__c.False);
__c.Log("PTT switched off by timeout ("+BA.NumberToString(_ptttimeout)+"");
_pttaction(_lastpttdata,_pttoffmarker);
_streamnet.Write(new byte[]{_replycode});
_pause((long) (500));
_pttaction(_lastpttdata,_pttoffmarker);
return "";
}
/**
 * Records the sender for replies and reads the 4-byte little-endian sequence number before the
 * audio. For example, with last 10 and new 13 the gap is 2, so the new payload is played twice in
 * place of the lost ones and not a third time. With last 200 and new 5 the difference is 195, over
 * 100, so numbering restarts: the packet is dropped and the next one is taken fresh. A smaller
 * backward step is just dropped.
 */
public static String  _udpdata_packetarrived(SocketWrapper.UDPSocket.UDPPacket _mpacket) throws Exception{
byte[] _data2 = null;
ro.lanbelio.jarecmini.bytesbuilder _bb = null;
int[] _udpseqnr = null;
int _ss = 0;
int _i = 0;
_remotesock.remhost = _mpacket.getHostAddress();
_remotesock.remport = _mpacket.getPort();
_bb = new ro.lanbelio.jarecmini.bytesbuilder();
_bb._initialize(ba);
_bb._insertat((int) (0),_mpacket.getData());
_converter.setLittleEndian(__c.True);
_udpseqnr = _converter.IntsFromBytes(_bb._subarray((int) (0),(int) (4)));
_data2 = _bb._subarray(_mpacket.getOffset()+4,_mpacket.getOffset()+_mpacket.getLength());
if (_lastudpseq!=0 && _udpseqnr[(int) (0)]!=_lastudpseq+1) { 
if (_udpseqnr[(int) (0)]<_lastudpseq) { 
_ss = (int) (_lastudpseq-_udpseqnr[(int) (0)]);
// the sender restarted its sequence numbering
if (_ss>100) { 
_lastudpseq = (int) (0);
 };
 }else {
if (_udpseqnr[(int) (0)]>_lastudpseq+1) { 
// fill the gap of lost packets with the current one
_ss = (int) (_udpseqnr[(int) (0)]-_lastudpseq-1);
// Gaps over 100 are not filled, but the sequence still moves to the new number.
if (_ss<=100) { 
{
final int step98 = 1;
final int limit98 = (int) (_ss-1);
_i = (int) (0) ;
for (;_i <= limit98 ;_i = _i + step98 ) {
_wt1.PlayAudioData(_data2);
 }
};
 };
_lastudpseq = _udpseqnr[(int) (0)];
};
 };
 }else {
_lastudpseq = _udpseqnr[(int) (0)];
_wt1.PlayAudioData(_data2);
 };
return "";
}
/**
 * Sending counts as traffic, so it also resets the heartbeat counter.
 */
public static String  _sendnet(byte[] _data) throws Exception{
_missedhearbeats = (int) (0);
_streamnet.Write(_data);
return "";
}
}
