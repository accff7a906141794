/*
 * Gathers the server endpoint addresses, query templates and notification payload keys as string
 * constants. Every remote address is API_URL joined with a relative path, and templates carry %s
 * placeholders that callers fill in order, such as a salesman code followed by a visit date.
 * Besides the remote routes, the class holds the field names expected in push notification data
 * and one local SQL query template. Nothing here performs requests; the class only supplies the
 * strings.
 */
package com.evroro.dmsapollodh.api;

public class EndPoints {

    /**
     * Read from the "api.url" system property when the class is first initialised, with a built-in
     * fallback; setting the property later has no effect on the constants.
     */
    private static final String API_URL = System.getProperty("api.url", "http://backend.example/");


    /**
     * Key name, not an address; it is not joined with API_URL.
     */
    public static final String URL = "url";
    /**
     * All these addresses are computed once during class initialisation by plain concatenation, so
     * API_URL must end with a slash because the paths have none at the start. Entries with %s need
     * exactly as many arguments as placeholders, in the order shown: for example, NOTIFICATION
     * takes the salesman code and then the visit date, and GET_ORDER_SALEMAN takes the salesman
     * code and then the customer code. Entries without placeholders are used as they are. Paths
     * differ in letter case (CategorySync and categorysync) and are kept exactly as written.
     */
    public static final String USER_LOGIN_EMAIL = API_URL.concat("token"),
            NOTIFICATION = API_URL.concat("api/categorySync/GetTableNotice?SalesmanCode=%s&VisitDate=%s"),
            REGISTER_NOTIFICATION = API_URL.concat("api/categorySync/SendTokenDevice"),
            USER_RESET_PASSWORD = API_URL.concat("api/user/ResetPassword"),
            USER_RESET_REQUEST = API_URL.concat("api/user/RequestResetPassword"),
            GET_TABLE_CUSTOMER = API_URL.concat("api/CategorySync/GetTableCustomerWithSalesman?Salesman=%s"),
            GET_TYPE_SHOOT = API_URL.concat("api/CategorySync/GetTableTypeOfShoot"),
            UPLOAD_IMAGE = API_URL.concat("api/CategorySync/FileUpload"),
            UPLOAD_IMAGE_BASE64 = API_URL.concat("api/CategorySync/ImageUpload"),
            INSERT_TABLE_LOCATION_TRACKING = API_URL.concat("api/CategorySync/InsertTableLocationTracking"),
            INSERT_TABLE_OUTLETTRACKING = API_URL.concat("api/CategorySync/InsertTableOutletPicsTracking"),
            INSERT_TABLE_DISPLAYTRACKING = API_URL.concat("api/CategorySync/InsertTableDisplayTracking"),
            INSERT_TABLE_POSMTRACKING = API_URL.concat("api/CategorySync/InsertTablePOSMTracking"),
            CITY = API_URL.concat("api/CategorySync/GetTableProvince"),
            DISTRICT = API_URL.concat("api/CategorySync/GetTableDistrict"),
            WARD = API_URL.concat("api/CategorySync/GetTableWard"),
            CHANNEL = API_URL.concat("api/CategorySync/GetTableChannel"),
            GET_LIST_PRODUCT = API_URL.concat("api/CategorySync/GetTableProduct"),
            INSERT_OUTLET_COUNT_STOCK = API_URL.concat("api/CategorySync/InsertTableOutletCountStock"),
            GET_OUTLET_PICK_TRACKING = API_URL.concat("api/CategorySync/GetTableOutletPicsTracking?UserCode=%s"),
            GET_OM_NoOrder = API_URL.concat("api/CategorySync/GetTableOM_NoOrder?UserCode=%s"),
            LIST_ROUTE = API_URL.concat("api/categorysync/GetTableSalesRoute"),
            LOAD_CUSTOMER_GROUP = API_URL.concat("api/categorysync/GetTableCustomerGroup"),
            LIST_ROUTE_DETAIL = API_URL.concat("api/categorysync/GetTableRouteDetail?Salesman=%s&VisitDate=%s"),
            UPLOAD_CUSTOMER = API_URL.concat("api/categorysync/InsertTableCustomer"),
            UPLOAD_CUSTOMER_IMAGE = API_URL.concat("api/categorysync/InsertCustomerImage"),

            UPLOAD_ORDER = API_URL.concat("api/categorysync/InsertTableOrder"),
            LOAD_ORDER = API_URL.concat("api/categorysync/GetTableOrder?UserCode=%s"),
            LOAD_ORDER_DETAIL = API_URL.concat("api/categorysync/GetTableOrderDetail?UserCode=%s"),
            UPLOAD_ORDER_DETAIL = API_URL.concat("api/categorysync/InsertTableOrderDetail"),
            UPLOAD_OM_CHECKSYNC = API_URL.concat("api/categorysync/InsertOM_CheckSync"),
            UPLOAD_DISPLAYDETAIL = API_URL.concat("api/categorysync/InsertOM_DisplayCust"),
            UPLOAD_GPS = API_URL.concat("api/SysAdmin/InsertRealtimeGPS"),
            UPLOAD_ORDER_TOTAL = API_URL.concat("api/categorysync/InsertOrder"),
            GET_TABLE_PRODUCT_GROUP = API_URL.concat("api/CategorySync/GetTableProductGroup"),
            GET_UNIT_CONVERSION = API_URL.concat("api/CategorySync/GetTableUnitConversion"),
            GET_TABLE_SALE_PRICE = API_URL.concat("api/CategorySync/GetTableSalesPrice?UserCode=%s"),
            GET_TABLE_SALE_PRICE_APPLYFOR = API_URL.concat("api/CategorySync/GetTableSalesPriceApplyFor"),
            GET_TABLE_DISPLAY_DETAIL = API_URL.concat("api/CategorySync/GetTableDisplayDetail?CpnyCode=%s"),
            GET_TABLE_DISPLAY_HEADER = API_URL.concat("api/CategorySync/GetTableDisplayHeader?CpnyCode=%s"),
            GET_TABLE_REASON = API_URL.concat("api/CategorySync/GetTableReason"),
            GET_WHSELOC = API_URL.concat("api/CategorySync/GetTableWhseLoc"),
            GET_TAX = API_URL.concat("api/CategorySync/GetTableTax"),
            GET_CYCLE = API_URL.concat("api/CategorySync/GetTableSI_Cycle"),
            GET_WEEK_CYCLE = API_URL.concat("api/CategorySync/GetTableSI_WeekCycle"),
            UPLOAD_OM_NOORDER = API_URL.concat("api/CategorySync/InsertTableOM_NoOrder"),
            UPLOAD_OM_NOORDER1 = API_URL.concat("api/CategorySync/InsertTableOM_NoOrder1"),
            GET_CONFIGURATION = API_URL.concat("api/CategorySync/GetTableConfiguration"),
            GET_OM_POSM_REGIST = API_URL.concat("api/CategorySync/GetTableOM_POSM_RegistStore"),
            GET_TABLE_DISCOUNT = API_URL.concat("api/CategorySync/GetTableDiscount"),
            GET_TABLE_SEQUENSE = API_URL.concat("api/CategorySync/GetTableDiscSeq"),
            GET_TABLE_DISCBREAK = API_URL.concat("api/CategorySync/GetTableDiscBreak"),
            GET_TABLE_DISC_FREEITEM = API_URL.concat("api/CategorySync/GetTableDiscFreeItem"),
            GET_TABLE_DISC_ITEMS = API_URL.concat("api/CategorySync/GetTableDiscItem"),
            GET_TABLE_DISC_ITEMS_CLASS = API_URL.concat("api/CategorySync/GetTableDiscItemClass"),
            GET_TABLE_DISC_CUST = API_URL.concat("api/CategorySync/GetTableDiscCust"),
            GET_TABLE_DISC_CUST_CLASS = API_URL.concat("api/CategorySync/GetTableDiscCustClass"),
            GET_TABLE_DISC_COMPANY = API_URL.concat("api/CategorySync/GetTableDiscCpny"),
            GET_TABLE_DISC_SETUP = API_URL.concat("api/CategorySync/GetTableOM_DiscSetup?UserCode=%s&VisitDate=%s"),
            GET_CUST_NO_ORDER = API_URL.concat("api/CategorySync/GetCustNoOrder?SalesmanCode=%s&CurrentDate=%s"),
            GET_REVENUE_SALESMAN = API_URL.concat("api/CategorySync/GetRevenueSalesman?Salesman=%s&VisitDate=%s"),
            GET_ITEM_SITE = API_URL.concat("api/CategorySync/getItemSite?Salesman=%s&VisitDate=%s"),
            GET_CUSTOMER_INFO = API_URL.concat("api/CategorySync/GetCustomerInfoRevenue?Salesman=%s&VisitDate=%s"),
            GET_ORDER_SALEMAN = API_URL.concat("api/CategorySync/GetOrderSaleman?salemancode=%s&CustomerCode=%s"),
            GET_FREQUENCY = API_URL.concat("api/CategorySync/GetFrequencyStores"),
            GET_STEPCONFIG = API_URL.concat("api/CategorySync/GetListStepConfig"),
            GET_REPORTSELLOUT = API_URL.concat("api/CategorySync/GetListSellOut?UserCode=%s"),
            GET_OM_DisplaySalesman = API_URL.concat("api/CategorySync/GetTableOM_DisplaySalesman?UserCode=%s"),
            GET_OM_DiscSeq_Opt = API_URL.concat("api/CategorySync/GetTableOM_DiscSeq_Opt"),
            GET_TABLE_AR_CUSTOMER_HISTORY = API_URL.concat("api/CategorySync/GetTableAR_CustomerHistory?UserCode=%s"),
            INSERT_FREQUENCY_NEW_CUST = API_URL.concat("api/CategorySync/InsertFrequencyNewCustomer_v1"),
            LOAD_KPI_OVERVIEW = API_URL.concat("api/CategorySync/GetKPI_Overviews?SalesmanCode=%s&VisitDate=%s"),
            LOAD_KPI_REPORT = API_URL.concat("api/CategorySync/GetKPI_Reports?SalesmanCode=%s&VisitDate=%s"),
            LOAD_DAYOFWORK = API_URL.concat("api/CategorySync/GetDayOfWork?VisitDate=%s"),
            CHECK_VERSION = API_URL.concat("api/user/CheckVersion");



    /**
     * Names of the fields read from an incoming notification payload: title, message text, link,
     * tracking value, shop id and image address.
     */
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_MESSAGE = "alert";
    public static final String NOTIFICATION_LINK = "link";
    public static final String NOTIFICATION_UTM = "utm";
    public static final String NOTIFICATION_SHOP_ID = "shop_id";
    public static final String NOTIFICATION_IMAGE_URL = "image_url";

    /**
     * Base folder for notice images; it ends with a slash so a file name can be appended directly.
     */
    public static final String NOTICE_IMAGE = API_URL.concat("Images/Notice/");

    /**
     * Two placeholders in order: the user code, then the company code.
     */
    public static final String GET_TABLE_CUSTOMER_DISTANCE =  API_URL.concat("api/CategorySync/GetListCustomerCheckDistance?UserCode=%s&CpnyCode=%s");

    /**
     * A local SQLite query rather than a server route: it selects image name, shoot type and
     * session time from OutletPicsTracking for one customer, user and company, comparing only the
     * date part of VisitDate through strftime. The four %s slots are filled in that order,
     * customer first, and the date last.
     */
    public static final String
            GET_IMAGE_NOT_ID = "SELECT ImageName, TypeOfShootID, SessionTime " +
            "FROM OutletPicsTracking " +
            "WHERE CustCode=%s AND UserCodE=%s AND CpnyCode=%s AND strftime('%Y-%m-%d',VisitDate)=%s;";


    // No instance allowed.
    private EndPoints() {}
}
