// Copies data from a Datafarm database into a repository database through Camel routes:
// 'loadDataFarmData' runs 'setup' and then 'dataFarming'. 'setup' registers both data sources and
// a source and destination sqlplus endpoint string per data set as named services. 'dataFarming'
// links each source to its destination through one shared closure, which turns a result set into a
// list of maps whose keys match the #placeholders of the insert statements.
jobs {

    // Main method.  Executes the 'setup' job, then the 'dataFarming' job
    job("loadDataFarmData") {

        // 'setup' must run first, because 'dataFarming' uses the endpoint services that 'setup'
        // registers.
        runJobs("setup","dataFarming")
    }

    // Loads connections, sql statements, and passes them as route strings

    job("setup") {

        loadProperties("datafarm","metridoc")

        // load the driver
        Class.forName(dataFarm.driverClass).newInstance()

        // add the source and destination data sources as services
        // to make them accessible by camel

        services.put(
                "dataFarm",
                dataSource(user: dataFarm.user,
                        password: dataFarm.password,
                        driverClass: dataFarm.driverClass,
                        jdbcUrl: dataFarm.jdbcUrl))

        // Every destination endpoint below names this service through ?dataSource=repository, and
        // every source names dataFarm.
        services.put(
                "repository",
                dataSource(user: repository.user,
                        password: repository.password,
                        driverClass: repository.driverClass,
                        jdbcUrl: repository.jdbcUrl))

        // build routes

         def rankSrc =
                "sqlplus:select " +
                "'r' as id, rank, rank_name " +
                "from ered_rank" +
                "?dataSource=dataFarm"

        // #rank and #rank_name are filled from the keys of each map the binder builds for 'r'
        // rows, so those names must stay in step.
        def rankDest =
                "sqlplus:insert into rank_test(rank, rank_name) values(#rank, #rank_name)" +
                "?dataSource=repository"

        // Only active entries with a key other than '-', a non-null org_code and a non-null rank
        // are read; the literal 'p' sends each row to the patron branch of the binder.
        def patronSrc =
                "sqlplus:select " +
                        "'p' as id, pennkey, org_code, rank " +
                        "from ered_person " +
                        "where pennkey_active_code = 'A' " +
                        "and pennkey != '-' " +
                        "and org_code is not null " +
                        "and rank is not null" +
                 "?dataSource=dataFarm"

        // The pennkey lands in the id column, because the binder stores it under the id key.
        def patronDest =
                "sqlplus:insert into patron(id, org, rank) values(#id, #org, #rank)" +
                "?dataSource=repository"

        // current_date-2 keeps rows modified after the date two days back: a run on day D takes
        // changes made after D-2, in resid order.
        def journalSrc =
                "sqlplus:select " +
                        "'j' as id, resid, title, datecreated, datemodified " +
                        "from resources " +
                        "where datemodified > current_date-2 " +
                       "order by resid" +
                 "?dataSource=dataFarm"

        // The binder renames datecreated and datemodified to created and modified so they fill
        // these placeholders.
        def journalDest =
                "sqlplus:insert into journal_catalog" +
                        "(journal_catalog_id, title, created, modified) " +
                        "values(#resid, #title, #created, #modified)" +
                "?dataSource=repository"


        // Takes session rows from the 2011 archive table whose timestamp is later than one day
        // before the current date.
        def resSrc =
                "sqlplus:select " +
                        "'s' as id, resid, sessionid, timestamp, domain " +
                         "from ursmap_archive_2011 " +
                         "where timestamp > current_date-1" +
                "?dataSource=dataFarm"

        // The source timestamp column reaches this insert under the key sat.
        def resDest =
                "sqlplus:insert into ezproxy_resource_session" +
                        "(res_id, proxy_session_id, session_access_time, domain)" +
                        " values(#resid, #sessionid, #sat, #domain)" +
                "?dataSource=repository"

        // add these routes as services

        services.put("rankSource",rankSrc)
        // The route block in 'dataFarming' refers to these endpoints by the same names used as
        // keys here.
        services.put("rankDestination",rankDest)

        services.put("patronSource", patronSrc)
        services.put("patronDestination", patronDest)

        services.put("journalSource", journalSrc)
        services.put("journalDestination", journalDest)

        services.put("resourceSource", resSrc)
        services.put("resourceDestination", resDest)

    }

    // main method for converting the data from the source to the expected 'in' data for the destination

            job ("dataFarming") {

                log.info "dataFarming..."

                //closure to process the source data and properly set the bean 'in' properties for the destination

                def dataBinder = {

                    // each source query selects a literal 'id' column that tells the kinds of rows apart

                    def rows = it.in.body
                    def dataSet = []

                    def record = [:]
                    while(rows.next()) {
                        // The literal id column selects the branch, and each branch builds a new
                        // map for its row.
                        switch(rows.getString('id')) {
                            case "r":
                                record = [rank: rows.getString('rank'),
                                        rank_name: rows.getString('rank_name')]
                                break
                            case "p":
                                record = [id: rows.getString('pennkey'),
                                        org: rows.getString('org_code'),
                                        rank: rows.getString('rank')]
                                break

                            case "j":
                                    record = [resid: rows.getString('resid'),
                                            title: rows.getString('title'),
                                            created: rows.getString('datecreated'),
                                            modified: rows.getString('datemodified')]
                                    break

                            case "s":
                                    record = [resid: rows.getString('resid'),
                                            sessionid: rows.getString('sessionid'),
                                            sat: rows.getString('timestamp'),
                                            domain: rows.getString('domain')]
                                    break

                        }
                        // Every value is read with getString, so each map holds strings whatever
                        // the source column types are.
                        dataSet.add(record)
                    }

                        it.out.body = dataSet
                        it.out.headers = it.in.headers

                }

                // add the routes to the camel exchange
                runRoute {

                    // All four routes share dataBinder, which copies the incoming headers to the
                    // outgoing message so the destination receives them as well.
                    from(rankSource).process(dataBinder).to(rankDestination)
                    from(patronSource).process(dataBinder).to(patronDestination)
                    from(journalSource).process(dataBinder).to(journalDestination)
                    from(resourceSource).process(dataBinder).to(resourceDestination)
                }
            }

}
