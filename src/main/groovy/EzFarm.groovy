// Copies rows from a data farm database into a repository database. The loadDataFarmData job runs
// setup and then dataFarming, in that order. Setup registers both data sources and the query and
// insert endpoint strings as named services. dataFarming reads those services back by name and
// runs routes through a shared converter. The converter turns each result set into a list of maps
// whose keys match the insert placeholders.
jobs {
    job("loadDataFarmData") {
        runJobs("setup", "dataFarming")
    }

    job('setup') {
        loadProperties("datafarm", "metridoc")
        // Loads the configured JDBC driver class before the data sources below are built from it.
        Class.forName(dataFarm.driverClass).newInstance()

        // The service names given here are the ones the endpoint strings refer to through their
        // dataSource parameter.
        services.put("dataFarm", dataSource(
                user: dataFarm.user,
                password: dataFarm.password,
                driverClass: dataFarm.driverClass,
                jdbcUrl: dataFarm.jdbcUrl
        ))

        services.put("repository", dataSource(
                user: repository.user,
                password: repository.password,
                driverClass: repository.driverClass,
                jdbcUrl: repository.jdbcUrl
        ))
        // load services to data sources
        def rankSrc = "sqlplus:select 'r' as id, rank, rank_name from ered_rank?dataSource=dataFarm"
        def rankDest = "sqlplus:insert ignore into rank(rank_code, rank_desc) values(#rank, #rank_name)?dataSource=repository"

        // Each query selects a constant one-letter id so the converter can tell which query a row
        // came from.
        def patronSrc = "sqlplus:select 'p' as id, pennkey, org_code, rank from ered_person where pennkey_active_code = 'A' and pennkey != '-' and org_code is not null and rank is not null?dataSource=dataFarm"
        def patronDest = "sqlplus:insert ignore into patron(id, org, rank) values(#id, #org, #rank)?dataSource=repository"

        // The current_date-1 filter limits this copy to rows changed since the previous day.
        def journalSrc = "sqlplus:select 'j' as id, resid, title, datecreated, datemodified from resources where datemodified > current_date-1 order by resid?dataSource=dataFarm"
        def journalDest = "sqlplus:insert ignore into journal_catalog(journal_catalog_id, title, created, modified) values(#resid, #title, #created, #modified)?dataSource=repository"

        def resSrc = "sqlplus:select 's' as id, resid, sessionid, timestamp, domain from ursmap_archive_2011 where timestamp > current_date-1?dataSource=dataFarm"
        def resDest = "sqlplus:insert into ezproxy_resource_session(res_id, proxy_session_id, session_access_time, domain) values(#resid, #sessionid, #sat, #domain)?dataSource=repository"

        // These names become the variables the routes in dataFarming read, so they must match them
        // exactly.
        services.put("rankSource", rankSrc)
        services.put("rankDestination", rankDest)
        services.put("patronSource", patronSrc)
        services.put("patronDestination", patronDest)
        services.put("journalSource", journalSrc)
        services.put("journalDestination", journalDest)
        services.put("resourceSource", resSrc)
        services.put("resourceDestination", resDest)
    }

    job('dataFarming') {
        // db processing
        log.info("dataFarming...")
        // Receives the message holding the query's result set and replaces the body with one map
        // per row, keeping the headers.
        def dataBinder  = {
            def rows = it.in.body
            def dataSet = []
            def record = [:]
            while (rows.next()) {
                // the id column tells which query the row came from
                switch (rows.getString("id")) {
                    // Map keys must equal the #name placeholders of the matching insert, such as
                    // rank and rank_name.
                    case "r": record = [rank: rows.getString("rank"),
                            rank_name: rows.getString("rank_name")]
                        break
                    case "p": record = [id: rows.getString("pennkey"),
                            org: rows.getString("org_code"),
                            rank: rows.getString("rank")]
                        break
                    case "j": record = [resid: rows.getString("resid"),
                            title: rows.getString("title"),
                            created: rows.getString("datecreated"),
                            modified: rows.getString("datemodified")]
                        break
                    // The timestamp column is stored under sat because the session insert reads
                    // #sat.
                    case "s": record = [resid: rows.getString("resid"),
                            sessionid: rows.getString("sessionid"),
                            sat: rows.getString("timestamp"),
                            domain: rows.getString("domain")]
                        break
                }

                dataSet.add(record)
            }
            it.out.body = dataSet
            it.out.headers = it.in.headers
        }

        runRoute {
            // Each route reads its source query, converts the rows, then runs the insert once per
            // map.
            from(rankSource).process(dataBinder).to(rankDestination)
            from(patronSource).process(dataBinder).to(patronDestination)
            from(journalSource).process(dataBinder).to(journalDestination)
            from(resourceSource).process(dataBinder).to(resourceDestination)
        }

    }
}
