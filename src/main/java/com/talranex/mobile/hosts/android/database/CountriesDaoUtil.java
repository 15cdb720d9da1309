package com.talranex.mobile.hosts.android.database;

public class CountriesDaoUtil {

}
