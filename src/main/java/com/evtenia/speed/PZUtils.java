/*
 * Builds, once when the class loads, a semicolon-separated list of the optional HTTP and image
 * libraries found on the classpath, and getAppEnv returns it. Each library is detected by looking
 * up one of its classes with Class.forName, and any exception counts as absent. The OkHttp 3 entry
 * is the library's own user-agent string, read by reflection. The class also holds a byte bit
 * setter and a SortedList, an ArrayList that keeps its elements in order by inserting each one at
 * a position found by binary search.
 */
package com.evtenia.speed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class PZUtils {
    /**
     * Interface fields are implicitly public static final, so these are compile-time constant
     * tokens that the static block appends to appEnv.
     */
    private interface EnvLibNames {
        String OKHTTP_2 = "okhttp/2";
        String OKHTTP_3 = "okhttp/3";
        String RETROFIT_1 = "retrofit/1";
        String RETROFIT_2 = "retrofit/2";
        String PICASSO = "picasso";
        String VENDOR = "vendor";
        String FRESCO = "fresco";
        String GLIDE = "glide";
        String NEWRELIC = "newrelic";
    }

    /**
     * Define library environment (like okhttp3, retrofit2, etc)
     */
    private static String appEnv = "";
    static {
        // define okhttp3 library
        if(PZUtils.isOkHttp3Available())
            appEnv = PZUtils.concatenate(appEnv, getOkHttp3Version());

        // define okhttp2 library
        if(PZUtils.isOkHttp2Available())
            appEnv = PZUtils.concatenate(appEnv, EnvLibNames.OKHTTP_2);

        // define retrofit 1 library
        if(PZUtils.isRetrofitAvailable()) {
            // Entries are appended in the order of these checks. For example, if the OkHttp 3 user
            // agent is U and only Retrofit 2 is also present, appEnv becomes "U;retrofit/2".
            appEnv = PZUtils.concatenate(appEnv, EnvLibNames.RETROFIT_1);
        }

        // define retrofit 2 library
        if(PZUtils.isRetrofit2Available()) {
            appEnv = PZUtils.concatenate(appEnv, EnvLibNames.RETROFIT_2);
        }

        // define picasso library
        if (PZUtils.isPicassoAvailable()) {
            appEnv = PZUtils.concatenate(appEnv, EnvLibNames.PICASSO);
        }

        // define fresco library
        if (PZUtils.isFrescoAvailable()) {
            appEnv = PZUtils.concatenate(appEnv, EnvLibNames.FRESCO);
        }

        // define glide library
        if (PZUtils.isGlideAvailable()) {
            appEnv = PZUtils.concatenate(appEnv, EnvLibNames.GLIDE);
        }

        // define newrelic
        if (PZUtils.isNewRelicAvailable()) {
            appEnv = PZUtils.concatenate(appEnv, EnvLibNames.NEWRELIC);
        }

        // define vendor library
        if(PZUtils.isVendorAvailable())
            appEnv = PZUtils.concatenate(appEnv, EnvLibNames.VENDOR);

    }



    public static boolean isNullOrEmpty(final CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * The shift is an int and the cast keeps only the low 8 bits. For example, setBit(5, 1, true)
     * gives 7, and setBit(5, 0, false) gives 4. Positions 8 to 31 return the source unchanged.
     */
    public static byte setBit(byte source, int position, boolean value)
    {
        if (value)
        {
            return (byte)((1 << position) | source);
        }
        else
        {
            return (byte)(~(1 << position) & source);
        }
    }

	/**
	 * Return app env string (eg: retrofit/2, okhttp3 user agent, vendor, etc), separated by ";"
	 */
    public static String getAppEnv() {
    	return appEnv;
    }

    /**
     * A null env is returned as is, with nothing appended. An empty env gets no leading separator,
     * so the first library found starts the string. appEnv starts as "" and so is never null here.
     */
    private static String concatenate(String env, String lib){
        if (env != null) {
            if (env.length() > 0) {
                env+= ";";
            }
            env+= lib;
        }
        return env;
    }



    /**
     * Returns "" if OkHttp 3 is absent or if the reflective call fails. Because OkHttp 3 is
     * checked first, an empty result leaves appEnv empty.
     */
    private static String getOkHttp3Version(){
        String version = "";
        if(isOkHttp3Available()) {
            try {
                Class<?> clz = Class.forName("okhttp3.internal.Version");
                Method method = clz.getMethod("userAgent");
                version = (String) method.invoke(null);
            } catch (Exception ignored) {

            }
        }
        return version;
    }

    private static boolean isOkHttp2Available(){
        boolean isAvailable = false;
        // Loading by name avoids a compile-time dependency on the library. ClassNotFoundException
        // is caught, so an absent class simply leaves the flag false.
        try {
            Class.forName("com.squareup.okhttp.OkHttpClient");
            isAvailable = true;
        } catch (Exception ignored) {

        }
        return isAvailable;
    }

    private static boolean isOkHttp3Available(){
        boolean isAvailable = false;
        try {
            Class.forName("okhttp3.OkHttpClient");
            isAvailable = true;
        } catch (Exception ignored) {

        }
        return isAvailable;
    }

    private static boolean isRetrofitAvailable(){
        boolean isAvailable = false;
        try {
            Class.forName("retrofit.RestAdapter");
            isAvailable = true;
        } catch (Exception ignored){

        }
        return isAvailable;
    }

    private static boolean isRetrofit2Available(){
        boolean isAvailable = false;
        try {
            Class.forName("retrofit2.Retrofit");
            isAvailable = true;
        } catch (Exception ignored){

        }
        return isAvailable;
    }

    private static boolean isPicassoAvailable(){
        boolean isAvailable = false;
        try {
            Class.forName("com.squareup.picasso.Picasso");
            isAvailable = true;
        } catch (Exception ignored){

        }
        return isAvailable;
    }

    private static boolean isVendorAvailable(){
        boolean isAvailable = false;
        try {
            Class.forName("com.neumob.api.Neumob");
            isAvailable = true;
        } catch (Exception ignored){

        }
        return isAvailable;
    }

    private static boolean isFrescoAvailable(){
        boolean isAvailable = false;
        try {
            Class.forName("com.facebook.drawee.backends.pipeline.Fresco");
            isAvailable = true;
        } catch (Exception ignored) {

        }
        return isAvailable;
    }

    private static boolean isGlideAvailable(){
        boolean isAvailable = false;
        try {
            Class.forName("com.bumptech.glide.Glide");
            isAvailable = true;
        } catch (Exception ignored) {

        }
        return isAvailable;
    }

    private static boolean isNewRelicAvailable(){
        boolean isAvailable = false;
        try {
            Class.forName("com.newrelic.agent.android.instrumentation.okhttp3.PrebufferedResponseBody");
            isAvailable = true;
        } catch (Exception ignored){

        }
        return isAvailable;
    }


    /**
     * Sorted ArrayList
     *
     * @param <T> the generic type
     */
    public static class SortedList<T> extends ArrayList<T>
    {
        /** serialVersionID*/
        private static final long serialVersionUID = 1L;
        /** comparator for the sorting order */
        private Comparator<? super T> comparator = null;

        /**
         * Default constructor
         */
        public SortedList()
        {
            // With no comparator, binarySearch and sort use the elements' natural ordering, so
            // elements must be Comparable.
            super();
        }

        /**
         * Constructor that also takes a Comparator
         * @param comparator the comparator to use for ordering
         */
        public SortedList(Comparator<? super T> comparator)
        {
            super();
            this.comparator = comparator;
        }

        /**
         * Simple add(T object) method.
         * @param object T object to be added.
         * @return true
         */
        @Override
        public boolean add(T object)
        {
            // binarySearch returns the index of a match, or -(insertionPoint)-1 if there is none.
            // For [1,3,5], adding 4 gives -4, which converts to 3. A duplicate goes in at the
            // index of the match it finds, so the list stays sorted.
            int insertionPoint = Collections.binarySearch(this, object, comparator);
            insertionPoint = (insertionPoint > -1) ? insertionPoint : (-insertionPoint)-1;
            super.add(insertionPoint, object);

            return true;
        }

        /**
         * Invoke (n) add methods or addAll plus sort where
         * (n) is the number of objects in paramCollection.
         * @param paramCollection collection of T objects.
         * @return boolean value representing success of operation.
         */
        @Override
        public boolean addAll(Collection<? extends T> paramCollection)
        {
            boolean modified = false;

            // For more than 4 elements, one append plus a full sort replaces many shifting
            // inserts. An empty collection adds nothing and returns false.
            if (paramCollection.size() > 4)
            {
                modified = super.addAll(paramCollection);
                Collections.sort(this, comparator);
            }
            else
            {
                for (T t : paramCollection)
                {
                    modified |= add(t);
                }
            }

            return modified;
        }

        /**
         * Test containment of an object in the list using binary search.
         * @param obj object to search for.
         * @return index of the object if it could be found, otherwise a negative integer.
         */
        public int containsElement(T obj)
        {
            // The result is meaningful only while the list is sorted. Inherited methods such as
            // add(int, T) or set do not re-sort the list.
            return Collections.binarySearch(this, obj, comparator);
        }

        /**
         * Generic erasure makes the cast unchecked, so an object of the wrong type fails later,
         * inside the comparison. Removal happens only when binary search finds a comparator match.
         * ArrayList.remove then deletes the first element that is equal by equals.
         */
        @Override
        public boolean remove(Object obj)
        {
            @SuppressWarnings("unchecked")
            T o = (T) obj;
            return (Collections.binarySearch(this, o , comparator) > -1) ? super.remove(obj) : false;
        }
    }
}
