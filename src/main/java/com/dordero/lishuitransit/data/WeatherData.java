/*
 * Weather snapshot for a city, whose getTemp formats the two temperatures for display.
 */
package com.dordero.lishuitransit.data;

public class WeatherData {
    public String city;
    public int temp1;
    public int temp2;
    public int type;
    public String updateTime;
    public String week;
    public String weather;
    public WeatherData(){
        city = "";
        temp1 = 0;
        temp2 = 0;
        type = 0;
        updateTime = "";
        week = "";
        weather = "";
    }
    /**
     * A temperature of -100 is left out of the text. Both at -100 give "". temp1 -100 with temp2
     * 25 gives "25℃". Values 18 and 25 give "18℃ | 25℃".
     */
    public String getTemp(){
        String retvel = "";
        if (temp1 == -100 && temp2 ==-100)
            retvel = "";
        else if (temp1 == -100){
            retvel = String.valueOf(temp2)+"℃";
        }else if (temp2 == -100){
            retvel = String.valueOf(temp1)+"℃";
        }else{
            retvel = String.valueOf(temp1)+"℃ | "+String.valueOf(temp2)+"℃";
        }
        return retvel;
    }
}
