CREATE TABLE User (Code TEXT, Name TEXT, Email TEXT, Password TEXT, Phone TEXT, Token TEXT, CpnyName TEXT, ProjectName TEXT, ProjectType TEXT);

CREATE TABLE Customer (CustCode TEXT, CustName TEXT, CustClassCode TEXT, Description TEXT, SiteCode TEXT, Addr1 TEXT, Addr2 TEXT, CpnyCode TEXT, Lat TEXT, Lng TEXT, Route TEXT, ProvinceCode TEXT, Channel TEXT, Color TEXT, Flag TEXT, ZoneCode TEXT, AreaCode TEXT);

CREATE TABLE [Order] (CpnyCode TEXT, Code TEXT, BackOrderCode TEXT, Note TEXT, Status TEXT, ReasonCode TEXT, ContractCode TEXT, GroupDisc TEXT, CycleNbr TEXT, Cashier TEXT, LineDisc TEXT, Salesman TEXT, ReturnDate TEXT, BillDate TEXT, ShipDate TEXT, OrderDate TEXT, DocDiscSeq TEXT, DocDiscID TEXT, DocDisc TEXT, DocDiscManual TEXT, DocDiscPercentManual TEXT, DocDiscPercent TEXT, ShippingFee TEXT, OrigAmt REAL, TxbAmt REAL, TaxAmt REAL, Amount REAL, TotalQty TEXT, TotalQtyBottle TEXT, CustCode TEXT, Type TEXT, TranType TEXT, SiteCode TEXT, TotalDisc TEXT, IsSync TEXT, OrderFull TEXT);

CREATE TABLE OrderDetail (CpnyCode TEXT, OrderCode TEXT, Code TEXT, ProductCode TEXT, ProductType TEXT, ParentProductCode TEXT, Qty TEXT, QtyCS TEXT, QtyEA TEXT, Unit TEXT, UnitRate TEXT, UnitMullDiv TEXT, Price TEXT, PriceManual TEXT, TxbAmt REAL, TaxAmt REAL, OrigAmt REAL, Amount REAL, TaxID TEXT, FreeItem TEXT, SiteCode TEXT, WhseLoc TEXT, DiscID TEXT, DiscSeq TEXT, LineDisc TEXT, LineDiscPercent TEXT, LineDiscManual TEXT, LineDiscPercentManual TEXT, GroupDiscID TEXT, GroupDiscSeq TEXT, GroupDisc TEXT, GroupDiscManual TEXT, GroupDiscPercent TEXT, BottleCode TEXT, PalletCode TEXT, Note TEXT, Status TEXT, IsSync TEXT, isPromotion TEXT DEFAULT 'false', LineDiscManualAuto TEXT, DocDiscID TEXT, DocDiscSeq TEXT, DocDisc TEXT, DocDiscPercent TEXT, OrderFull TEXT);

CREATE TABLE OM_Frequency (CpnyCode TEXT, SlsperID TEXT, CustCode TEXT, Frequency TEXT, Mon TEXT, Tue TEXT, Wed TEXT, Thu TEXT, Fri TEXT, Sat TEXT, Sun TEXT, IsSync TEXT, VisitSort TEXT, MonSort TEXT, TueSort TEXT, WedSort TEXT, ThuSort TEXT, FriSort TEXT, SatSort TEXT, SunSort TEXT);

CREATE TABLE DisplayDetail (CpnyCode TEXT, CustCode TEXT, DisplayCode TEXT, DisplayBreakCode TEXT, Status TEXT, IsSync TEXT);

CREATE TABLE DisplayTracking (CpnyCode TEXT, UserCode TEXT, CustCode TEXT, VisitDate TEXT, DisplayCode TEXT, ImageName TEXT, SessionTime TEXT, Qty TEXT, Note TEXT, Status TEXT, DisplayBreakCode TEXT, IsSync TEXT, IsSyncImage TEXT);

CREATE TABLE RealTimeGPS (UserCode TEXT, Lat TEXT, Lng TEXT, Accuracy TEXT, NetworkStatus TEXT, TimeTracking TEXT, BatteryPercent TEXT, Status TEXT, Address TEXT, IsMock TEXT);

CREATE TABLE Configuration (Code TEXT, Value TEXT);

CREATE TABLE Log (ID INTEGER PRIMARY KEY AUTOINCREMENT, CustCode TEXT, LogType TEXT, Descr TEXT, LogTime TEXT, IMEINbr TEXT, IsSync TEXT);

CREATE TABLE ItemSite (CpnyCode TEXT, ProductCode TEXT, QtyAvail INTEGER);

CREATE TABLE POSMTracking (CpnyCode TEXT, UserCode TEXT, CustCode TEXT, VisitDate TEXT, ProductCode TEXT, Qty TEXT, ImageName TEXT, SessionTime TEXT, Position TEXT, Description TEXT, Status TEXT, IsSync TEXT, IsSyncImage TEXT);

CREATE TABLE OutletCountStock (CpnyCode TEXT, UserCode TEXT, CustCode TEXT, ProductCode TEXT, VisitDate TEXT, Qty TEXT, Note TEXT, Status TEXT, IsSync TEXT);

CREATE TABLE CustomerImage (CpnyCode TEXT, SalesmanCode TEXT, CustomerCode TEXT, Image TEXT, IsSync TEXT);

CREATE TABLE DisplayHeader (DisplayCode TEXT, DisplayName TEXT, CpnyCode TEXT);

CREATE TABLE DisplayBreak (DisplayCode TEXT, DisplayBreakCode TEXT, DisplayBreakName TEXT, CpnyCode TEXT);

CREATE TABLE OM_DisplaySalesman (DisplayCode TEXT, CpnyCode TEXT, Salesman TEXT, Budget TEXT);

CREATE TABLE OMNoOrder (CpnyCode TEXT, SalesmanCode TEXT, CustomerCode TEXT, VisitDate TEXT, ReasonCode TEXT, Note TEXT, Status TEXT, IsSync TEXT);

CREATE TABLE Reason (Code TEXT, Descr TEXT, Type TEXT, Status TEXT);

CREATE TABLE TypeOfShoot (ID TEXT, Type TEXT, Descr TEXT);

CREATE TABLE OutletPicsTracking (ID INTEGER PRIMARY KEY AUTOINCREMENT, CpnyCode TEXT, UserCode TEXT, CustCode TEXT, VisitDate TEXT, TypeOfShootID TEXT, ImageName TEXT, SessionTime TEXT, IsClose TEXT, ReasonCode TEXT, Note TEXT, Status TEXT, IsSync TEXT, IsSyncImage TEXT);

CREATE TABLE Product (Code TEXT, Name TEXT, Type TEXT, DfltStkUnit TEXT, BottleCode TEXT, SOPrice REAL, ClassID TEXT, TaxID TEXT);

CREATE TABLE SalesPrice (Code TEXT, Descr TEXT, ApplyFor TEXT, StartDate TEXT, EndDate TEXT);

CREATE TABLE SalesPriceDetail (SalePriceCode TEXT, ProductCode TEXT, Price REAL, PriceVAT REAL, WholePrice REAL, WholePriceVAT REAL, VAT TEXT);

CREATE TABLE SalesPriceApplyFor (SalesPriceCode TEXT, ObjCode TEXT);

CREATE TABLE UnitConversion (ProductCode TEXT, FromUnit TEXT, ToUnit TEXT, CnvtFact INTEGER);

CREATE TABLE Tax (TaxID TEXT, Descr TEXT, TaxRate REAL);

CREATE TABLE WhseLoc (CpnyCode TEXT, SiteCode TEXT, CodeLoc TEXT, Descr TEXT);

CREATE TABLE Discount (ID INTEGER, DiscID TEXT, Descr TEXT, DiscClass TEXT, DiscType TEXT);

CREATE TABLE DiscSeq (DiscID TEXT, DiscSeqID TEXT, Descr TEXT, BreakBy TEXT, DiscFor TEXT, ProAplForItem TEXT, Active TEXT, Status TEXT, StartDate TEXT, EndDate TEXT);

CREATE TABLE DiscCpny (DiscID TEXT, DiscSeqID TEXT, CpnyCode TEXT);

CREATE TABLE DiscItem (DiscID TEXT, DiscSeqID TEXT, ProductCode TEXT);

CREATE TABLE DiscItemClass (DiscID TEXT, DiscSeqID TEXT, ClassID TEXT);

CREATE TABLE DiscCust (DiscID TEXT, DiscSeqID TEXT, CustCode TEXT);

CREATE TABLE DiscCustClass (DiscID TEXT, DiscSeqID TEXT, ClassID TEXT);

CREATE TABLE ProductGift (DiscID TEXT, DiscSeqID TEXT, Code TEXT, DiscClass TEXT, DiscType TEXT, BreakBy TEXT, ProAplForItem TEXT, DiscFor TEXT);

CREATE TABLE SalesRoute (RouteID TEXT, RouteName TEXT, CpnyCode TEXT);

CREATE TABLE RouteDetail (RouteID TEXT, SlsperID TEXT, CustCode TEXT, VisitDate TEXT, DayofWeek TEXT);

CREATE TABLE CustomerDistance (CustCode TEXT, IsDistance TEXT NOT NULL DEFAULT '0', Distance TEXT NOT NULL DEFAULT '0');

CREATE TABLE LocationTracking (ID INTEGER PRIMARY KEY AUTOINCREMENT, CpnyCode TEXT, UserCode TEXT, CustCode TEXT, Type TEXT, SessionNbr TEXT, SessionTime TEXT, BatteryPercent TEXT, NetworkStatus TEXT, Lat REAL, Lng REAL, Accuracy REAL, Note TEXT, IsSync TEXT);

CREATE TABLE OM_CheckSync (ID INTEGER PRIMARY KEY AUTOINCREMENT, CpnyCode TEXT, SalesmanCode TEXT, StartSync TEXT, EndSync TEXT, Status TEXT, Message TEXT, NetworkStatus TEXT, Lat TEXT, Lng TEXT, Version TEXT, IsSync TEXT);

CREATE TABLE Notice (Code TEXT PRIMARY KEY, Descr TEXT, BriefDescr TEXT, TotalDescr TEXT, FromDate TEXT, ToDate TEXT, Status TEXT, IsRead TEXT, CreatedTime TEXT);

CREATE TABLE DayOfWork (DayOfWork TEXT, DayOfCurrent TEXT, Process TEXT, CurrentDay TEXT);

CREATE TABLE KPI_Overview (KPICode TEXT, Descr TEXT, SortNbr TEXT, Target TEXT, Process_Today TEXT, Process_Month TEXT, Remain TEXT, Percent TEXT, CurrentDay TEXT);

CREATE TABLE KPI_Report (KPICode TEXT, Descr TEXT, SortNbr TEXT, Target TEXT, Process TEXT, CurrentDay TEXT);

CREATE TABLE ReportSellOut (ProductCode TEXT, ProductName TEXT, PrevQuantity TEXT, PrevSales TEXT, CurQuantity TEXT, CurSales TEXT);



CREATE TABLE OM_DiscSeq_Opt (DiscID TEXT, DiscSeqID TEXT, SchemaNbr TEXT, NewCust TEXT, FirstOrder TEXT, OnlyOneOrder TEXT, NotRunWith TEXT);
