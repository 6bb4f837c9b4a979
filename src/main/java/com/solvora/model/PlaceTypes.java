/*
 * Groups place categories under string constants, each holding one or more place type names
 * separated by '|', such as bank|atm for TYPE_BANKS_ATM. Six constants join two names;
 * TYPE_HOTEL_MOTEL, TYPE_SHOPPING_MALL, TYPE_BEAUTY_SALON and TYPE_PHARMACY each hold one.
 */
package com.solvora.model;

public class PlaceTypes {

	
	
    public static final  String TYPE_BANKS_ATM="bank|atm";	
    public static final  String TYPE_SIGHTS="amusement_park|art_gallery";	
    public static final  String TYPE_CAB="car_rental|bus_station";
    public static final  String TYPE_HOTEL_MOTEL="restaurant";
    public static final  String TYPE_NIGHT_LIFE="night_club|casino";
    public static final  String TYPE_RAILWAY="subway_station|train_station";
    public static final  String TYPE_SHOPPING_MALL="shopping_mall";
    public static final  String TYPE_BEAUTY_SALON="beauty_salon";
    public static final  String TYPE_PHARMACY="pharmacy";
    public static final  String TYPE_CINEMA="movie_theater|movie_rental";
}
