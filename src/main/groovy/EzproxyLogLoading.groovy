/*
 * Loads ezproxy access log files into a database repository through a route DSL. The main job runs
 * setup before ingestion, because setup loads the properties, registers the repository data source
 * and stores the two insert endpoints as services that the ingestion route uses by name
 * (repository, ezproxySqlUpdate, ezproxyAssertionErrorRepository). Ingestion splits each file into
 * lines, parses each line into a column map, checks field sizes with assertions, batches the rows
 * and inserts them. Lines that fail an assertion become rows in an error table, and any other
 * failure is only logged.
 */
import metridoc.utils.ExceptionUtils

/*
    The purpose of this script is to load ezproxy logs into the metridoc repository
 */
return jobs {

    /*
        main job. Call setup job, then ezproxyFileIngestion job.
     */
    job("loadEzproxyData") {
       // The order matters: both services that the ingestion route reads must already be
       // registered.
       runJobs("setup", "ezproxyFileIngestion")
    }

    job("setup") {
        loadProperties("metridoc", "ezproxy")

        services.put("repository", dataSource(
                user: repository.user,
                password: repository.password,
                driverClass: repository.driverClass,
                jdbcUrl: repository.jdbcUrl))

        // Each #name placeholder matches one key of the map the parser builds (16 in all), and
        // ?dataSource=repository names the data source registered above.
        def sqlUpdate = "sqlplus:insert into ezproxy_log(" +
                "  patron_ip, city, state, country, " +
                "  patron_id, proxy_time, http_method, url, response_code, " +
                "  response_size, ref_url, ezproxy_id, cookies, source_file, line_num, agent) " +
                "values (" +
                "  #patron_ip, #city, #state, #country, " +
                "  #patron_id, #proxy_time, #http_method, #url, #response_code, " +
                "  #response_size, #ref_url, #ezproxy_id, #cookies, #source_file, #line_num, #agent)?dataSource=repository"

        services.put("ezproxySqlUpdate", sqlUpdate)

        // The placeholders match the keys of the map that parseError builds.
        def sqlAssertionErrorUpdate = "sqlplus: insert into ez_loading_errors(" +
                " error_message, exchange, source_file, line_num, stack_trace) " +
                "values (" +
                " #error_message, #exchange, #source_file, #line_num, #stack_trace)?dataSource=repository"

        services.put("ezproxyAssertionErrorRepository", sqlAssertionErrorUpdate)

    }

    /**
     * handles ingesting the ezproxy files and storing them in a repository for analysis
     */
    job("ezproxyFileIngestion") {
        
        log.info("running ezproxy file ingestion")

        // Splits on the literal "||", and field 4 is never read. A line with fewer than 15 fields
        // throws an index error, which is not an AssertionError and so is only logged. For
        // example, field 6 "[12/Mar/2012:08:15:30 -0500]" becomes "12-Mar-2012:08:15:30" and is
        // stored as "12-03-12 08:15:30". Headers are copied because a new out message starts
        // without them.
        def parser = {
            def splitLine = it.in.body.split('\\|\\|', -1)
            def logLine = it.getProperty('CamelSplitIndex') + 1
            def fileName = it.in.getHeader('CamelFileNameOnly')

            //parsing the proxy access time into a standard format that we can
            //write into the db. It is originally in the format dd-MMM-yyyy:HH:mm:ss
            def rawTime = splitLine[6].substring(1, 21).replace('/', '-')
            def parsedLine = [
                    "patron_ip": splitLine[0],
                    "city": splitLine[1],
                    "line_num": logLine,
                    "source_file": fileName,
                    "state": splitLine[2],
                    "country": splitLine[3],
                    "patron_id": splitLine[5],
                    "proxy_time": new java.text.SimpleDateFormat('yy-MM-dd HH:mm:ss').format(new java.text.SimpleDateFormat('dd-MMM-yyyy:HH:mm:ss').parse(rawTime)),
                    "http_method": splitLine[7],
                    "url": splitLine[8],
                    "response_code": splitLine[9],
                    "response_size": splitLine[10],
                    "ref_url": splitLine[11],
                    "agent": splitLine[12],
                    "ezproxy_id": splitLine[13],
                    "cookies": splitLine[14]]
            it.out.body = parsedLine
            it.out.headers = it.in.headers
            if (logLine % 25000 == 0) {
                log.info("$logLine lines have been processed for file $fileName")
            }
        }

        // Limits each field to the size of its column. A failed assert throws AssertionError,
        // which onException sends to the error queue. proxy_time, line_num and cookies are not
        // checked, and the body passes on unchanged.
        def validator = {
            def body = it.in.body

            //asserting all the fields are of the right size to be inserted into the db
            assert body["patron_ip"].length() <= 32
            assert body["city"].length() <= 32
            assert body["state"].length() <= 2
            assert body["country"].length() <= 32
            assert body["patron_id"].length() <= 32
            assert body["http_method"].length() <= 12
            assert body["url"].length() <= 2000
            assert body["response_code"].isNumber()
            assert body["response_size"].isNumber()
            assert body["ref_url"].length() <= 2000
            assert body["agent"].length() <= 1024
            assert body["source_file"].length() <= 32
            assert body["ezproxy_id"].length() <= 32
        }

        // The body is still the parsed map, so the file name and line number of the failing line
        // can be read from it.
        def parseError = {
            def body = it.in.body
            def exception = it.getProperty(org.apache.camel.Exchange.EXCEPTION_CAUGHT)
            def stackTrace = ExceptionUtils.getStackTrace(exception)
            def exchangeText = metridoc.utils.ExchangeUtils.format(it)

            def newBody = [
                    error_message:  exception.message,
                    exchange: exchangeText,
                    source_file: body['source_file'],
                    line_num: body["line_num"],
                    stack_trace: stackTrace
            ]

            it.out.body = newBody
            it.out.headers = it.in.headers
        }

        // Shared by both error paths. It logs only the exception message, not the stack trace.
        def logException = {
            log.warn it.getProperty(org.apache.camel.Exchange.EXCEPTION_CAUGHT).message
        }

        /*
        This routing executes the core of the script. Main points to remember:

        1. All errors go to the seda:ezproxyErrors endpoint, which does nothing more than log the exception
        2. Validation errors are handled separately, and are sent to a different error handling endpoint to later be inserted
           into the database.
        3. Files are split by line, and sent to direct:parseLogs
        4. Lines are parsed, validated and inserted to the database
         */
        runRoute(initialDelayBeforeCompletionCheck: 30000) {
            // Any failure other than an AssertionError ends at seda:ezproxyErrors.
            errorHandler(deadLetterChannel("seda:ezproxyErrors"))

            // handled(true) keeps these failures from also reaching the dead letter channel.
            onException(AssertionError)
                    .handled(true) //assertion errors handled separately
                    .to("seda:ezproxyAssertionErrors")

            // Ten consumers build error rows in parallel, and aggregateBody batches them before
            // the insert.
            from("seda:ezproxyAssertionErrors?concurrentConsumers=10")
                    .process(parseError)
                    .process(logException)
                    .aggregateBody()
                    .to(ezproxyAssertionErrorRepository)

            // Each line is handed to a pool of 50 to 60 threads, with at most 100 lines waiting.
            from(logDirectory)
                    .splitByLine()
                    .threads(50, 60)
                    .maxQueueSize(100)
                    .to("direct:parseLogs")

            // A direct endpoint runs in the calling pool thread.
            from("direct:parseLogs")
                    .process(parser)
                    .process(validator)
                    .aggregateBody()
                    .to(ezproxySqlUpdate)

            // These messages are only logged and then dropped, so nothing is stored for them.
            from("seda:ezproxyErrors")
                    .process(logException)
        }
    }

}
