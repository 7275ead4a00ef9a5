/*
 * Maps raw place-type keys to localized display names. A single eagerly built instance holds 90
 * key-to-string-resource entries, filled once in the private constructor. getLocalizedPlaceType
 * looks a key up and resolves the resource through the caller's Context, so the text follows that
 * Context's locale. A key with no entry yields null rather than an error, leaving the caller to
 * choose a fallback.
 */
package ar.com.raltarex.utils;

import android.content.Context;

import android.support.v7.recyclerview.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Final with a private constructor, so INSTANCE is the only instance and callers reach it solely
 * through the static method.
 */
public final class PlaceTypes {

    /**
     * Created during class initialization, so the first call to getLocalizedPlaceType fills the
     * whole map before any lookup runs.
     */
    private static final PlaceTypes INSTANCE = new PlaceTypes();

    /**
     * Values are resource ids rather than text, so no strings are loaded until a lookup. Only the
     * constructor writes to the map; afterwards it is only read.
     */
    private final Map<String, Integer> placeTypes =  new HashMap<>();

    /**
     * Keys are listed alphabetically for readability only, since HashMap keeps no order. A key put
     * twice would keep only the later resource id, and each key here appears once.
     */
    private PlaceTypes() {
        // Every entry pairs a key with the resource named place_type_ followed by that same key.
        placeTypes.put("accounting", R.string.place_type_accounting);
        placeTypes.put("airport", R.string.place_type_airport);
        placeTypes.put("amusement_park", R.string.place_type_amusement_park);
        placeTypes.put("aquarium", R.string.place_type_aquarium);
        placeTypes.put("art_gallery", R.string.place_type_art_gallery);
        placeTypes.put("atm", R.string.place_type_atm);
        placeTypes.put("bakery", R.string.place_type_bakery);
        placeTypes.put("bank", R.string.place_type_bank);
        placeTypes.put("bar", R.string.place_type_bar);
        placeTypes.put("beauty_salon", R.string.place_type_beauty_salon);
        placeTypes.put("bicycle_store", R.string.place_type_bicycle_store);
        placeTypes.put("book_store", R.string.place_type_book_store);
        placeTypes.put("bowling_alley", R.string.place_type_bowling_alley);
        placeTypes.put("bus_station", R.string.place_type_bus_station);
        placeTypes.put("cafe", R.string.place_type_cafe);
        placeTypes.put("campground", R.string.place_type_campground);
        placeTypes.put("car_dealer", R.string.place_type_car_dealer);
        placeTypes.put("car_rental", R.string.place_type_car_rental);
        placeTypes.put("car_repair", R.string.place_type_car_repair);
        placeTypes.put("car_wash", R.string.place_type_car_wash);
        placeTypes.put("casino", R.string.place_type_casino);
        placeTypes.put("cemetery", R.string.place_type_cemetery);
        placeTypes.put("church", R.string.place_type_church);
        placeTypes.put("city_hall", R.string.place_type_city_hall);
        placeTypes.put("clothing_store", R.string.place_type_clothing_store);
        placeTypes.put("convenience_store", R.string.place_type_convenience_store);
        placeTypes.put("courthouse", R.string.place_type_courthouse);
        placeTypes.put("dentist", R.string.place_type_dentist);
        placeTypes.put("department_store", R.string.place_type_department_store);
        placeTypes.put("doctor", R.string.place_type_doctor);
        placeTypes.put("electrician", R.string.place_type_electrician);
        placeTypes.put("electronics_store", R.string.place_type_electronics_store);
        placeTypes.put("embassy", R.string.place_type_embassy);
        placeTypes.put("fire_station", R.string.place_type_fire_station);
        placeTypes.put("florist", R.string.place_type_florist);
        placeTypes.put("funeral_home", R.string.place_type_funeral_home);
        placeTypes.put("furniture_store", R.string.place_type_furniture_store);
        // Matching is exact and case-sensitive: gas_station is found, but gas station or
        // Gas_Station is not and yields null.
        placeTypes.put("gas_station", R.string.place_type_gas_station);
        placeTypes.put("gym", R.string.place_type_gym);
        placeTypes.put("hair_care", R.string.place_type_hair_care);
        placeTypes.put("hardware_store", R.string.place_type_hardware_store);
        placeTypes.put("hindu_temple", R.string.place_type_hindu_temple);
        placeTypes.put("home_goods_store", R.string.place_type_home_goods_store);
        placeTypes.put("hospital", R.string.place_type_hospital);
        placeTypes.put("insurance_agency", R.string.place_type_insurance_agency);
        placeTypes.put("jewelry_store", R.string.place_type_jewelry_store);
        placeTypes.put("laundry", R.string.place_type_laundry);
        placeTypes.put("lawyer", R.string.place_type_lawyer);
        placeTypes.put("library", R.string.place_type_library);
        placeTypes.put("liquor_store", R.string.place_type_liquor_store);
        placeTypes.put("local_government_office", R.string.place_type_local_government_office);
        placeTypes.put("locksmith", R.string.place_type_locksmith);
        placeTypes.put("lodging", R.string.place_type_lodging);
        placeTypes.put("meal_delivery", R.string.place_type_meal_delivery);
        placeTypes.put("meal_takeaway", R.string.place_type_meal_takeaway);
        placeTypes.put("mosque", R.string.place_type_mosque);
        placeTypes.put("movie_rental", R.string.place_type_movie_rental);
        placeTypes.put("movie_theater", R.string.place_type_movie_theater);
        placeTypes.put("moving_company", R.string.place_type_moving_company);
        placeTypes.put("museum", R.string.place_type_museum);
        placeTypes.put("night_club", R.string.place_type_night_club);
        placeTypes.put("painter", R.string.place_type_painter);
        // park and parking are separate keys; lookup compares whole strings, so neither matches
        // the other.
        placeTypes.put("park", R.string.place_type_park);
        placeTypes.put("parking", R.string.place_type_parking);
        placeTypes.put("pet_store", R.string.place_type_pet_store);
        placeTypes.put("pharmacy", R.string.place_type_pharmacy);
        placeTypes.put("physiotherapist", R.string.place_type_physiotherapist);
        placeTypes.put("plumber", R.string.place_type_plumber);
        placeTypes.put("police", R.string.place_type_police);
        placeTypes.put("post_office", R.string.place_type_post_office);
        placeTypes.put("real_estate_agency", R.string.place_type_real_estate_agency);
        placeTypes.put("restaurant", R.string.place_type_restaurant);
        placeTypes.put("roofing_contractor", R.string.place_type_roofing_contractor);
        placeTypes.put("rv_park", R.string.place_type_rv_park);
        placeTypes.put("school", R.string.place_type_school);
        placeTypes.put("shoe_store", R.string.place_type_shoe_store);
        placeTypes.put("shopping_mall", R.string.place_type_shopping_mall);
        placeTypes.put("spa", R.string.place_type_spa);
        placeTypes.put("stadium", R.string.place_type_stadium);
        placeTypes.put("storage", R.string.place_type_storage);
        // A general key such as store sits beside specific ones like shoe_store. A caller holding
        // several types for one place must pick which single key to pass.
        placeTypes.put("store", R.string.place_type_store);
        placeTypes.put("subway_station", R.string.place_type_subway_station);
        placeTypes.put("supermarket", R.string.place_type_supermarket);
        placeTypes.put("synagogue", R.string.place_type_synagogue);
        placeTypes.put("taxi_stand", R.string.place_type_taxi_stand);
        // train_station and transit_station are distinct entries, each with its own string.
        placeTypes.put("train_station", R.string.place_type_train_station);
        placeTypes.put("transit_station", R.string.place_type_transit_station);
        placeTypes.put("travel_agency", R.string.place_type_travel_agency);
        placeTypes.put("veterinary_care", R.string.place_type_veterinary_care);
        placeTypes.put("zoo", R.string.place_type_zoo);
    }

    /**
     * Looks the key up twice, once to test for a missing entry and once to fetch the id. Example:
     * cafe maps to R.string.place_type_cafe and returns that string in the Context's language,
     * while food has no entry and returns null without touching context, as a null key also does.
     */
    public static String getLocalizedPlaceType(Context context, String key) {
        return INSTANCE.placeTypes.get(key) == null
                ? null
                : context.getString(INSTANCE.placeTypes.get(key));
    }
}
