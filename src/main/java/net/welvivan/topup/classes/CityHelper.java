/*
 * Lazily creates a single instance that holds an ordered map from city name to code string.
 * LinkedHashMap keeps insertion order, so `getCityArray` and `getCityPlatesArray` line up by
 * index: the name at index i goes with the code at index i. `getCityIndex` turns a code back into
 * that shared index. `getCityPlate` goes from name to code.
 */
package net.welvivan.topup.classes;

import java.util.LinkedHashMap;
import java.util.Map;

public class CityHelper {

    private static CityHelper mInstance;
    /**
     * The double-brace initializer fills an anonymous subclass at construction. The order of these
     * calls, not the code values, fixes the index order of both arrays.
     */
    private final Map<String, String> cities = new LinkedHashMap<String, String>() {
        {

            put("Adana", "1");
            put("Adıyaman", "2");
            put("Afyonkarahisar", "3");
            put("Ağrı", "4");
            put("Aksaray", "68");
            put("Amasya", "5");
            put("Ankara", "6");
            put("Antalya", "7");
            put("Ardahan", "75");
            put("Artvin", "8");
            put("Aydın", "9");
            put("Balıkesir", "10");
            put("Bartın", "74");
            put("Batman", "72");
            put("Bayburt", "69");
            put("Bilecik", "11");
            put("Bingöl", "12");
            put("Bitlis", "13");
            put("Bolu", "14");
            put("Burdur", "15");
            put("Bursa", "16");
            put("Çanakkale", "17");
            put("Çankırı", "18");
            put("Çorum", "19");
            put("Denizli", "20");
            put("Diyarbakır", "21");
            put("Düzce", "81");
            put("Edirne", "22");
            put("Elazığ", "23");
            put("Erzincan", "24");
            put("Erzurum", "25");
            put("Eskişehir", "26");
            put("Gaziantep", "27");
            put("Giresun", "28");
            put("Gümüşhane", "29");
            put("Hakkari", "30");
            put("Hatay", "31");
            put("Iğdır", "76");
            put("Isparta", "32");
            put("İstanbul", "34");
            put("İzmir", "35");
            put("Kahramanmaraş", "46");
            put("Karabük", "78");
            put("Karaman", "70");
            put("Kars", "36");
            put("Kastamonu", "37");
            put("Kayseri", "38");
            put("Kırıkkale", "71");
            put("Kırklareli", "39");
            put("Kırşehir", "40");
            put("Kilis", "79");
            put("Kocaeli", "41");
            put("Konya", "42");
            put("Kütahya", "43");
            put("Malatya", "44");
            put("Manisa", "45");
            put("Mardin", "47");
            put("Mersin", "33");
            put("Muğla", "48");
            put("Muş", "49");
            put("Nevşehir", "50");
            put("Niğde", "51");
            put("Ordu", "52");
            put("Osmaniye", "80");
            put("Rize", "53");
            put("Sakarya", "54");
            put("Samsun", "55");
            put("Siirt", "56");
            put("Sinop", "57");
            put("Sivas", "58");
            put("Şanlıurfa", "63");
            put("Şırnak", "73");
            put("Tekirdağ", "59");
            put("Tokat", "60");
            put("Trabzon", "61");
            put("Tunceli", "62");
            put("Uşak", "64");
            put("Van", "65");
            put("Yalova", "77");
            put("Yozgat", "66");
            put("Zonguldak", "67");
        }
    };

    /**
     * Private so that instances come only from `getInstance`.
     */
    private CityHelper()
    {

    }

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized CityHelper getInstance() {
        if (mInstance == null) {
            mInstance = new CityHelper();
        }
        return mInstance;
    }



    /**
     * Names in insertion order, so index 0 is "Adana".
     */
    public String[] getCityArray() {
        String[] data = new String[cities.keySet().size()];
        cities.keySet().toArray(data);
        return data;
    }

    /**
     * Codes in the same order as the names. For example, index 4 is "68", paired with "Aksaray".
     */
    public String[] getCityPlatesArray() {
        String[] data = new String[cities.entrySet().size()];
        cities.values().toArray(data);
        return data;
    }

    public String getCityPlate(String key) {
        // A null name becomes "", which is not a key, so it returns null. Any unknown name also
        // returns null.
        if(key == null) key = "";
        return cities.get(key);
    }

    /**
     * Scans the codes linearly. For example, "68" returns 4. A code with no match returns 0, the
     * same index as "Adana". `cityCode` must not be null, since `equals` is called on it.
     */
    public int getCityIndex(String cityCode) {
        String[] plates = getCityPlatesArray();
        for (int i = 0; i < plates.length; i++) {
            Logger.d("plates[i] " + i + " " + plates[i]);
            if (cityCode.equals(plates[i])) {
                return i;
            }
        }
        return 0;
    }

}
