/*
 * Builds value objects from streamed XML as a SAX handler, sharing state between its three
 * callbacks. A start tag with a pname attribute creates an instance of that class through its
 * public no-argument constructor. A start tag with a type attribute opens a parameter. Text
 * callbacks write the parameter's text into the matching public field. The closing object tag
 * passes the finished instance to the adapter and clears the state. This relies on SAX order:
 * object start, then its parameters, then object end.
 */
package com.valretec.listables.donate.xml;

import com.valretec.listables.donate.interfaces.IGenericAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stream readable XML to VO Parser. Uses XML Attributes and the Reflection API to populate a VO.
 * The VO node name can be anything; the VO class is taken from its pname attribute.
 * Parameter nodes are matched to the VO's public fields by name, ignoring case.
 * 
 * <p/>Expected XML Structure for VO parsing -
 * <pre>
 * {@code
 *<xmlNodeType pname="package.className">
 *	<fieldName type="class java.lang.String">stringVal</fieldName> //If VO param is a String
 *	<otherFieldName type="int">42</otherFieldName> //If VO param is an int
 *</xmlNodeType>
 *}
 *</pre>
 */
public class XMLtoVOParser extends DefaultHandler {

	  /**
	   * Field TAG.
	   */
	  private static final String TAG = "XMLtoVOParser";
	  
	  /**
	   * Field adapter.
	   */
	  private final IGenericAdapter adapter;

	  /**
	   * Both flags are set in startElement and cleared in endElement; characters reads only
	   * parsingParam.
	   */
	  Boolean parsingVO = false;
	  Boolean parsingParam = false;

	  String voXMLNodeName = "";
	  String paramXMLNodeName = "";
	  String currentValue = ""; //Text of the current parameter so far; SAX may hand it over in several chunks
	  String currentType = "";
	  String listType = "";
	  Object tempVO = null;

	  /**
	   * Constructor for XMLtoVOParse
	   * @param adapter IGenericAdapter
	   */
	  public XMLtoVOParser(IGenericAdapter adapter){
		  this.adapter=adapter;
	  }
	  
	  @Override
	  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		  // pname is checked first, so a node that carries both pname and type is treated as an
		  // object node.
		  if(attributes.getValue("pname")!=null){
			  try{
				  Class[] classParm = null;
		          Object[] objectParm = null;
		          
		        	  String name = attributes.getValue("pname");
				      Class<?> cl = Class.forName(name);
				      // Null parameter arrays select and call the no-argument constructor; any
				      // failure is printed, and parsingVO and tempVO keep their earlier values.
				      Constructor<?> co = cl.getConstructor(classParm);
				      tempVO = co.newInstance(objectParm);
				      voXMLNodeName = localName;
				      parsingVO = true;
	              
			  } catch (Exception e) {
                  e.printStackTrace();
			  }
		 }else if(attributes.getValue("type")!=null){
			  currentType = attributes.getValue("type");
			  paramXMLNodeName = localName;
			  // Clears text from the previous parameter so it is not prepended to this one.
			  currentValue = "";
			  parsingParam = true;
		 }
	  }

	  @Override
	  public void endElement(String uri, String localName, String qName) throws SAXException {
		  // Object end tags match by exact local name, but parameter end tags match ignoring case.
		  if(localName.equals(voXMLNodeName)){
			  try{
				  parsingVO = false;
				  voXMLNodeName = "";
				  // The adapter gets the object only once all its parameters have been set.
				  adapter.addGenericVOandCast(tempVO);
				  tempVO = null;
			  }catch (Exception e){
				  e.printStackTrace();
			  }
		  }else if(paramXMLNodeName.equalsIgnoreCase(localName)){
			  // Clearing this state stops whitespace between elements from being written into a
			  // field.
			  paramXMLNodeName = "";
			  parsingParam = false;
			  currentType = "";
		  }
	  }

	  @SuppressWarnings("rawtypes")
	  @Override
	  public void characters(char[] ch, int start, int length) throws SAXException {
		  // Text outside a parameter, or when no object exists, is dropped.
		  if(parsingParam == true && tempVO != null){
			  Class voClass = tempVO.getClass();
			  Field[] fieldsArray = voClass.getFields();
			  int len = fieldsArray.length;
			  StringBuffer stringValue  = new StringBuffer(currentValue);
			  
			  // Chunks build on each other: "4" followed by "2" gives "42".
			  for (int i = start; i < start + length; i++) {
				  stringValue.append(ch[i]);
			  }
			  currentValue = stringValue.toString();

			  // The field is set after every chunk using the text so far, so the last chunk leaves
			  // the full value (an int field becomes 4, then 42).
			  for (int j = 0; j < len; j++) {
				  Field f = fieldsArray[j];
	  			  // The name match ignores case, and every field that matches is set.
	  			  if(f.getName().equalsIgnoreCase(paramXMLNodeName)){
					  try{
		  				  // Type strings also ignore case; an unlisted type such as "class
		  				  // java.lang.Integer" leaves the field untouched.
		  				  if(currentType.equalsIgnoreCase("class java.lang.String")){
			  				  f.set(tempVO,stringValue.toString());
		  				  }else if(currentType.equalsIgnoreCase("int")){
			  				  f.setInt(tempVO,Integer.parseInt(stringValue.toString()));
		  				  }else if(currentType.equalsIgnoreCase("long")){
			  				  f.setLong(tempVO,Long.parseLong(stringValue.toString()));
		  				  }else if(currentType.equalsIgnoreCase("double")){
			  				  f.setDouble(tempVO,Double.parseDouble(stringValue.toString()));
		  				  }else if(currentType.equalsIgnoreCase("float")){
			  				  f.setFloat(tempVO,Float.parseFloat(stringValue.toString()));
		  				  }else if(currentType.equalsIgnoreCase("boolean")){
			  				  // Only "true", in any case, gives true; any other text gives false.
			  				  f.setBoolean(tempVO,Boolean.parseBoolean(stringValue.toString()));
		  				  }
					  }catch(Exception e){
						  e.printStackTrace();
					  }
				  }
			  }
		  }
	  }
}
