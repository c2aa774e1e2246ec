/*
 * Exercises the bean factory of a configuration loaded from /app.xml, and the string coercions
 * used to fill beans. The @Before method builds a fresh configuration for every test, so beans
 * cached by one test never reach another. The tests cover creating, caching, finding and removing
 * beans; the errors for a wrong type or an unknown class; populating a bean graph from arrays of
 * strings, with bad fields reported one by one; turning a bean into a map; and coercing strings to
 * primitives, wrappers, BigDecimal and dates. The nested Person, Address and Location classes form
 * the bean graph used throughout.
 */
package net.za.pwnconsulting.javaconfig.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.za.pwnconsulting.javaconfig.core.BasicConfiguration;
import net.za.pwnconsulting.javaconfig.core.Configuration;
import net.za.pwnconsulting.javaconfig.core.ConfigurationAware;

import org.junit.Before;
import org.junit.Test;

public class BeanFactoryTest {

    private BasicConfiguration mConfiguration;
    private BeanFactory mBeanFactory;

    @Before
    public void load() {
        mConfiguration = new BasicConfiguration();
        mConfiguration.init("/app.xml");
        mBeanFactory = mConfiguration.getBeanFactory();
    }

    @Test
    public void createsCachesFindsAndRemovesBeans() throws Exception {
        // The last argument true caches the bean under its name and type. The test expects the
        // factory to pass the bean name to setName and, because Person implements
        // ConfigurationAware, to hand it the loaded configuration.
        Person vPerson = (Person)mBeanFactory.createBean("alice", Person.class.getName(), Person.class, true);
        assertEquals("alice", vPerson.getName());
        assertSame(mConfiguration, vPerson.mConfiguration);
        // A second create with the same name and type must return the cached instance rather than
        // build a new one.
        assertSame(vPerson, mBeanFactory.createBean("alice", Person.class.getName(), Person.class, true));
        assertSame(vPerson, mBeanFactory.getBean("alice", Person.class));
        // A lookup by type alone finds the only cached Person.
        assertSame(vPerson, mBeanFactory.getBean(Person.class));
        assertTrue(mBeanFactory.findBean("alice", Person.class, null));
        // The cache info is keyed by the definition string that BeanWrapper.getBeanDefinition
        // builds from name and type.
        assertTrue(mBeanFactory.getBeanCacheInfo().contains(BeanWrapper.getBeanDefinition("alice", Person.class)));

        ArrayList vList = new ArrayList();
        // An object built outside the factory can be registered and is then found like any created
        // bean.
        mBeanFactory.addExistingBean("list", vList, List.class, true);
        assertSame(vList, mBeanFactory.getBean("list", List.class));
        // The second type is left out of the result: with Person excluded only the list remains,
        // and with null both cached beans (2) are counted.
        assertEquals(Arrays.asList(new Object[] { vList }), mBeanFactory.enumBeans(Object.class, Person.class));
        assertSame(vList, mBeanFactory.getBean(Object.class, Person.class));
        assertEquals(2, mBeanFactory.enumBeans(Object.class, null).size());

        // An uncached bean is always a new instance and is not registered, so the lookup by type
        // still returns alice.
        assertNotSame(vPerson, mBeanFactory.createUncachedBean("bob", Person.class.getName(), Person.class));
        assertSame(vPerson, mBeanFactory.getBean(Person.class));

        // After removal both findBean and getBean miss, and getBean reports it with a "was not
        // found" message.
        mBeanFactory.removeBean("alice", Person.class);
        assertFalse(mBeanFactory.findBean("alice", Person.class, null));
        try {
            mBeanFactory.getBean("alice", Person.class);
            fail();
        } catch (BeanFactoryException e) {
            assertTrue(e.getMessage().contains("was not found"));
        }
        // Removal and lookup also work by type alone, with no name given.
        mBeanFactory.removeBean(List.class);
        assertFalse(mBeanFactory.findBean(null, List.class, null));

        mBeanFactory.shutdown();
    }

    @Test
    public void factoryRulesAreKept() throws Exception {
        try {
            // String is not a Person, so creation is refused even though the class itself can be
            // loaded.
            mBeanFactory.createBean("wrong", String.class.getName(), Person.class, true);
            fail();
        } catch (BeanFactoryException e) {
            assertTrue(e.getMessage().contains("not the expected type"));
        }
        try {
            mBeanFactory.createBean("missing", "no.such.Bean", Person.class, true);
            fail();
        } catch (BeanFactoryException e) {
            assertTrue(e.getMessage().contains("could not be located"));
        }
        // With caching off each call builds a new object, yet the test expects getBean to return
        // the most recently created one.
        Object vFirst = mBeanFactory.createBean("temp", Person.class.getName(), Person.class, false);
        Object vSecond = mBeanFactory.createBean("temp", Person.class.getName(), Person.class, false);
        assertNotSame(vFirst, vSecond);
        assertSame(vSecond, mBeanFactory.getBean("temp", Person.class));
    }

    @Test
    public void populatesBeanAndRejectsBadValues() throws Exception {
        Person vPerson = new Person();
        Map vValues = new HashMap();
        vValues.put("age", new String[] { "41" });
        // The date is given day first, and the test expects it read as 17 March 1985.
        vValues.put("born", new String[] { "17-03-1985" });
        // Person.SCORES_TYPE names Integer, and the test expects the two strings to come back as
        // an Integer list.
        vValues.put("scores", new String[] { "3", "5" });
        vValues.put("address.city", new String[] { "Cape Town" });
        // "x8001" is not an int, so only this field goes to the Errors callback and the other
        // fields are still set.
        vValues.put("address.location.code", new String[] { "x8001" });
        vValues.put("address.location.zone", new String[] { "7" });
        final List vRejected = new ArrayList();
        mBeanFactory.populateBean(vPerson, vValues, new Errors() {
            public void rejectValue(String pField, String pErrorCode, String pMessage) {
                vRejected.add(pField);
            }
        });

        assertEquals(41, vPerson.getAge());
        assertEquals("1985-03-17", new SimpleDateFormat("yyyy-MM-dd").format(vPerson.getBorn()));
        assertEquals(Arrays.asList(new Object[] { new Integer(3), new Integer(5) }), vPerson.getScores());
        assertEquals("Cape Town", vPerson.getAddress().getCity());
        assertEquals(7, vPerson.getAddress().getLocation().getZone());
        assertEquals(Arrays.asList(new Object[] { "address.location.code" }), vRejected);

        // The map is built from getters: age comes back boxed as an Integer and address is the
        // very object the bean holds.
        Map vMap = mBeanFactory.convertBeanToMap(vPerson);
        assertEquals(new Integer(41), vMap.get("age"));
        assertSame(vPerson.getAddress(), vMap.get("address"));
        // a getter that takes parameters is no property
        assertFalse(vMap.containsKey("score"));
    }

    @Test
    public void coercesStrings() throws Exception {
        // The constructor argument is the date pattern; the no-argument Coercions below reads
        // dates year first with slashes.
        Coercions vCoercions = new Coercions("dd-MM-yyyy");
        assertEquals(new Integer(12), vCoercions.coerceString("12", int.class));
        assertEquals(Boolean.TRUE, vCoercions.coerceString("yes", Boolean.class));
        assertEquals(new java.math.BigDecimal("1.50"), vCoercions.coerceString("1.50", java.math.BigDecimal.class));
        // An empty string becomes null for a wrapper type but stays empty for String; for a
        // primitive int it is refused.
        assertNull(vCoercions.coerceString("", Integer.class));
        assertEquals("", vCoercions.coerceString("", String.class));
        assertEquals(Arrays.asList(new Object[] { new Long(1), new Long(2) }), vCoercions.coerceStrings(new String[] { "1", "2" }, Long.class));
        // 29-02-2024 is a valid leap day, while 31-02-2024 is refused rather than rolled over into
        // March.
        assertEquals("2024-02-29", new SimpleDateFormat("yyyy-MM-dd").format(vCoercions.coerceString("29-02-2024", java.util.Date.class)));
        assertRefused(vCoercions, "2024/02/29", java.util.Date.class, "Require date in format [dd-MM-yyyy]");
        assertRefused(vCoercions, "31-02-2024", java.util.Date.class, "Require date");
        assertRefused(vCoercions, "", int.class, "primitive");
        assertRefused(vCoercions, "ab", char.class, "length > 1");
        // "1.5" has a fraction, so it cannot become an Integer and is refused.
        assertRefused(vCoercions, "1.5", Integer.class, "Error in converting");
        assertEquals("2024-02-29", new SimpleDateFormat("yyyy-MM-dd").format(new Coercions().coerceString("2024/02/29", java.util.Date.class)));
    }

    /**
     * Passing the real message as the assertion text shows what was thrown when the expected
     * fragment is missing.
     */
    private static void assertRefused(Coercions pCoercions, String pValue, Class pType, String pMessage) {
        try {
            pCoercions.coerceString(pValue, pType);
            fail();
        } catch (CoercionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(pMessage));
        }
    }

    /**
     * Address and its Location are created with the bean, so dotted paths reach existing objects
     * during population.
     */
    public static class Person implements ReflectionBean, ConfigurationAware {
        public static final Class SCORES_TYPE = Integer.class;
        private String mName;
        private Configuration mConfiguration;
        private int mAge;
        private java.util.Date mBorn;
        private List mScores;
        private Address mAddress = new Address();

        public void setName(String pName) { mName = pName; }
        public String getName() { return mName; }
        public void setConfiguration(Configuration pConfiguration) { mConfiguration = pConfiguration; }
        public void setAge(int pAge) { mAge = pAge; }
        public int getAge() { return mAge; }
        public void setBorn(java.util.Date pBorn) { mBorn = pBorn; }
        public java.util.Date getBorn() { return mBorn; }
        public void setScores(List pScores) { mScores = pScores; }
        public List getScores() { return mScores; }
        public Object getScore(int pIndex) { return mScores.get(pIndex); }
        public void setAddress(Address pAddress) { mAddress = pAddress; }
        public Address getAddress() { return mAddress; }
    }

    public static class Address {
        private String mCity;
        private Location mLocation = new Location();

        public void setCity(String pCity) { mCity = pCity; }
        public String getCity() { return mCity; }
        public void setLocation(Location pLocation) { mLocation = pLocation; }
        public Location getLocation() { return mLocation; }
    }

    public static class Location {
        private int mCode;
        private int mZone;

        public void setCode(int pCode) { mCode = pCode; }
        public void setZone(int pZone) { mZone = pZone; }
        public int getZone() { return mZone; }
    }
}
