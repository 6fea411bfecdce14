package com.obdelio.xml.wxs.load;

//The use trait of an attribute use.
public enum Use {OPTIONAL, REQUIRED, PROHIBITED}
