/*
 * Loads ezproxy log files into a database through a chain of jobs. setup registers the repository
 * data source and two sqlplus insert endpoints as services, which later jobs refer to by name, so
 * it must run first. Ingestion splits each file into lines and spreads them over a thread pool.
 * Each line is parsed from "||"-separated fields into a column map, checked, and inserted. Lines
 * that fail a check become rows in an error table, and other failures are only logged.
 */
import metridoc.utils.ExceptionUtils
import metridoc.utils.ExchangeUtils
import org.apache.camel.Exchange

jobs {

    /**
     * <p>Loads Ezproxy directly from files and into the database, sending ezproxy parsing problems into
     * a separate table</p>
     *
     * <p>This job runs the following jobs in order</p>
     *
     * <ul>
     *     <li>{@link #setup}</li>
     *     <li>{@link #generateSchemas}</li>
     *     <li>{@link #ezproxyFileIngestion}</li>
     * </ul>
     */
    job("runEzproxy") {
        // The order matters: generateSchemas and ezproxyFileIngestion both use the 'repository'
        // data source and the endpoints that setup registers.
        runJobs("setup", "generateSchemas", "ezproxyFileIngestion")
    }

    /**
     * Creates/Updates tables for ezproxy activity and ezproxy parsing errors
     */
    job("generateSchemas") {
        // This runs the Liquibase changelog against the data source registered as 'repository', so
        // it needs setup to have run.
        runRoute("liquibase:liquibase/ezproxy.changelog-master?dataSource=repository")
    }

    job("setup") {
        loadProperties("metridoc", "ezproxy")
        // The key 'repository' is the name that every "dataSource=repository" option in the
        // endpoint URIs below resolves to.
        services.put('repository', dataSource(
                user: repository.user,
                password: repository.password,
                driverClass: repository.driverClass,
                jdbcUrl: repository.jdbcUrl
        )
        )
//TODO: remove hardcoded dataSource names
        def sqlUpdate = "sqlplus:insert into ezproxy_log(" +
                "  patron_ip, city, state, country, " +
                "  patron_id, proxy_time, http_method, url, response_code, " +
                "  response_size, ref_url, ezproxy_id, cookies, source_file, line_num, agent) " +
                "values (" +
                "  #patron_ip, #city, #state, #country, " +
                "  #patron_id, #proxy_time, #http_method, #url, #response_code, " +
                "  #response_size, #ref_url, #ezproxy_id, #cookies, #source_file, #line_num, #agent)?dataSource=repository"

        // Each #name placeholder is filled from the same-named key of the map that parser builds,
        // so renaming a key means changing this statement too.
        services.put("ezproxySqlUpdate", sqlUpdate)

        def sqlAssertionErrorUpdate = "sqlplus: insert into ez_loading_errors(" +
                " error_message, exchange, source_file, line_num, stack_trace) " +
                "values (" +
                " #error_message, #exchange, #source_file, #line_num, #stack_trace)?dataSource=repository"

        // Its placeholders match the keys of the map that parseError builds.
        services.put("ezproxyAssertionErrorRepository", sqlAssertionErrorUpdate)
    }

    /**
     * The job that loads the ezproxy files that are found in the configured directory (ezproxyDirectory)
     */
    job("ezproxyFileIngestion") {
        log.info("running ezproxy file ingestion")

        def parser = {
            def splitLine = it.in.body.split("\\|\\|", -1)
            // the split index is zero based
            def logLine = it.getProperty("CamelSplitIndex") + 1
            def fileName = it.in.getHeader("CamelFileNameOnly")
            def parsedLine = [
                    "patron_ip"    : splitLine[0],
                    "city"         : splitLine[1],
                    "line_num": logLine,
                    "source_file": fileName,
                    "state"        : splitLine[2],
                    "country"      : splitLine[3],
                    "patron_id"    : splitLine[5],
                    "proxy_time"   : splitLine[6],
                    "http_method"  : splitLine[7],
                    "url"          : splitLine[8],
                    "response_code": splitLine[9],
                    "response_size": splitLine[10],
                    "ref_url"      : splitLine[11],
                    "agent"        : splitLine[12],
                    "ezproxy_id"   : splitLine[13],
                    "cookies"      : splitLine[14]
            ]

            it.out.body = parsedLine
            it.out.headers = it.in.headers

            if (logLine % 10000 == 0) {
                // This fires on every 10000th line of a file: 10000, 20000 and so on.
                log.info("${logLine} lines have been processed for file ${fileName}")
            }
        }

        // A failed assert throws AssertionError, which the onException clause below sends to the
        // error table. line_num and cookies are not checked.
        def validator = {
            def body = it.in.body

            assert body["patron_ip"].length() <= 32
            assert body["city"].length() <= 32
            assert body["state"].length() <= 2
            assert body["country"].length() <= 32
            assert body["patron_id"].length() <= 32
            assert body["proxy_time"].length() <= 32
            assert body["http_method"].length() <= 12
            assert body["url"].length() <= 2000
            assert body["response_code"].isNumber()
            assert body["response_size"].isNumber()
            assert body["ref_url"].length() <= 2000
            assert body["agent"].length() <= 1024
            assert body["source_file"].length() <= 32
            assert body["ezproxy_id"].length() <= 32

        }

        // The assertion comes from validator, after parser has run, so the body is still the
        // parsed map and still holds source_file and line_num.
        def parseError = {
            def body = it.in.body
            def exception = it.getProperty(Exchange.EXCEPTION_CAUGHT)
            def stackTrace = ExceptionUtils.getStackTrace(exception)
            def exchangeText = ExchangeUtils.format(it)

            def newBody = [
                    "error_message": exception.message,
                    "exchange": exchangeText,
                    "source_file": body["source_file"],
                    "line_num": body["line_num"],
                    "stack_trace": stackTrace
            ]

            it.out.body = newBody
            it.out.headers = it.in.headers
        }

        // This logs only the exception message, without the stack trace.
        def logException = {
            log.warn(it.getProperty(Exchange.EXCEPTION_CAUGHT).message)
        }

        runRoute([initialDelayBeforeCompletionCheck: 10000]) {
            // Exceptions other than AssertionError go to seda:ezproxyErrors, whose route only logs
            // them.
            errorHandler(deadLetterChannel("seda:ezproxyErrors"))
            // handled(true) marks the exception as dealt with, so it does not reach the dead
            // letter channel.
            onException(AssertionError).handled(true).to("seda:ezproxyAssertionErrors")

            // Ten consumers write error rows in parallel.
            from("seda:ezproxyAssertionErrors?concurrentConsumers=10")
                    .process(parseError)
                    .process(logException)
                    .aggregateBody()
                    .to(ezproxyAssertionErrorRepository)

            from("direct:parseLogs")
                    .process(parser)
                    .process(validator)
                    .aggregateBody()
                    .to(ezproxySqlUpdate)

            // Lines are handed to a pool of 50 to 60 threads whose queue holds at most 100 lines.
            from(ezproxyDirectory).splitByLine()
                    .threads(50, 60)
                    .maxQueueSize(100)
                    .to("direct:parseLogs")

            from("seda:ezproxyErrors")
                    .process(logException)
        }
    }
}
