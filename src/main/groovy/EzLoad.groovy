/*
 * Loads EzProxy log files into a database through Camel routes built with a jobs DSL. The top job
 * runs setup, which registers a data source and two insert endpoint strings as services, and then
 * the ingestion job, whose routes use those services by name. Each file is split into lines, each
 * line is parsed into a column map and checked by assertions, and the rows are batched into
 * inserts. Rows that fail an assertion are written to an error table; any other failure is only
 * logged.
 */
import org.apache.camel.Exchange
import metridoc.utils.ExchangeUtils
import metridoc.utils.ExceptionUtils
import java.text.SimpleDateFormat

return jobs {
    job ('loadEzproxyData') {
        // Order matters: setup must register the services before ingestion resolves them.
        runJobs ('setup', 'ezproxyFileIngestion')
    }

    job ('setup') {
        loadProperties 'metridoc', 'ezproxy'

        // Registered as 'repository' so that the dataSource=repository option on both insert
        // endpoints resolves to it.
        services.put 'repository', dataSource(
                user: repository.user, password: repository.password,
                driverClass: repository.driverClass, jdbcUrl: repository.jdbcUrl
        )

        // Each #name placeholder is filled from the key of the same name in the map that parser
        // builds.
        def sqlUpdate =  (
            'sqlplus:insert into ezproxy_log(' +
            '  patron_ip, city, state, country, ' +
            '  patron_id, proxy_time, http_method, url, response_code, ' +
            '  response_size, ref_url, ezproxy_id, cookies, source_file, line_num, agent) ' +
            'values (' +
            '  #patron_ip, #city, #state, #country, ' +
            '  #patron_id, #proxy_time, #http_method, #url, #response_code, ' +
            '  #response_size, #ref_url, #ezproxy_id, #cookies, #source_file, #line_num, #agent)?dataSource=repository')

        services.put 'ezproxySqlUpdate', sqlUpdate

        // The placeholders match the keys of the map that parseError builds.
        def sqlAssertionErrorUpdate= (
         'sqlplus: insert into ez_loading_errors(' +
         ' error_message, exchange, source_file, line_num, stack_trace) ' +
         'values (' +
         ' #error_message, #exchange, #source_file, #line_num, #stack_trace)?dataSource=repository')

        services.put('ezproxyAssertionErrorRepository', sqlAssertionErrorUpdate)
    }

    job ('ezproxyFileIngestion') {
        log.info 'running ezproxy file ingestion'

        // Fields are read by position after splitting on "||", and index 4 is skipped. For the
        // time, substring(1,21) drops the first character and keeps 20, so "[12/Mar/2012:10:15:30
        // -0500]" becomes "12-Mar-2012:10:15:30" and then "12-03-12 10:15:30".
        def parser = {
            def splitLine = it.in.body.split('\\|\\|', -1)
            def logLine = it.getProperty('CamelSplitIndex') + 1
            def fileName =  it.in.getHeader('CamelFileNameOnly')
            def rawTime = splitLine[6].substring(1,21).replace('/', '-')
            def parsedLine = [patron_ip:splitLine[0], city:splitLine[1], line_num: logLine, source_file:fileName,
                              state:splitLine[2], country:splitLine[3], patron_id:splitLine[5],
                              proxy_time: new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(
                                  new SimpleDateFormat("dd-MMM-yyyy:HH:mm:ss").parse(rawTime)),
                              http_method:splitLine[7], url: splitLine[8],
                              response_code:splitLine[9], response_size:splitLine[10], ref_url: splitLine[11],
                              agent:splitLine[12], ezproxy_id:splitLine[13],
                              cookies:splitLine[14]]
            it.out.body = parsedLine
            it.out.headers = it.in.headers
            if( logLine % 25000 == 0 ) {
                log.info ( "${logLine} lines have been processed for file ${fileName}")
            }
        }

        // Any failed assert throws AssertionError, which the onException clause below catches.
        def validator = {
            def body = it.in.body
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

        // source_file and line_num come from the parsed map, so they are only filled in when the
        // failure happened after parsing.
        def parseError = {
            def body = it.in.body
            def exception = it.getProperty(Exchange.EXCEPTION_CAUGHT)
            def stackTrace = ExceptionUtils.getStackTrace(exception)
            def exchangeText = ExchangeUtils.format(it)

            def newBody = [error_message: exception.message, exchange: exchangeText,
            source_file:body["source_file"], line_num: body["line_num"], stack_trace: stackTrace]

            it.out.body = newBody
            it.out.headers = it.in.headers
        }

        def logException = { log.warn(it.getProperty(Exchange.EXCEPTION_CAUGHT).message) }

        runRoute {
            // Failures other than AssertionError go to seda:ezproxyErrors, where they are only
            // logged.
            errorHandler(deadLetterChannel("seda:ezproxyErrors"))

            // handled(true) stops assertion failures from also reaching the dead letter channel.
            onException(AssertionError).handled(true).to("seda:ezproxyAssertionErrors")

            from ("seda:ezproxyAssertionErrors?concurrentConsumers=10")
                .process(parseError)
                .process(logException)
                .aggregateBody()
                .to(ezproxyAssertionErrorRepository)

            // threads(50, 60) gives a pool of 50 to 60 workers. maxQueueSize(100) limits how many
            // lines can wait for them.
            from(logDirectory)
                .splitByLine()
                .threads(50, 60)
                .maxQueueSize(100)
                    .process(parser)
                    .process(validator)
                    .aggregateBody()
                    .to( ezproxySqlUpdate )

            from ("seda:ezproxyErrors")
                    .process(logException)
        }
    }
}
