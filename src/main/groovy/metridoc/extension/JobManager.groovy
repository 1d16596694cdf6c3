package metridoc.extension

import com.mchange.v2.c3p0.ComboPooledDataSource
import metridoc.camel.LiquibaseComponent
import metridoc.camel.SqlPlusComponent
import org.apache.camel.CamelContext
import org.apache.camel.Processor
import org.apache.camel.RuntimeCamelException
import org.apache.camel.builder.RouteBuilder
import org.apache.camel.component.seda.SedaEndpoint
import org.apache.camel.impl.DefaultCamelContext
import org.apache.camel.model.ProcessDefinition
import org.apache.camel.spi.InterceptStrategy
import org.apache.camel.support.AsyncProcessorConverterHelper
import org.slf4j.LoggerFactory

import javax.sql.DataSource

/**
 * Runs job files written in the jobs DSL. A job file is a compiled script: parseJobs runs it with a
 * binding that holds the DSL, which registers its jobs, and runJob calls one of them. Every job of
 * the file shares that binding, so the properties, services and variables one job sets are seen by
 * the jobs after it.
 */
class JobManager {
    /** The file consumers poll first after a second, and the sqlplus consumers start their query. */
    static final long DEFAULT_DELAY = 2000
    /** How long the routes must stay idle before runRoute stops them; longer than an aggregate waits. */
    static final long QUIET_PERIOD = 2000

    Binding binding
    private Map services
    private final Map<String, Closure> registeredJobs = [:]
    private final List<ComboPooledDataSource> dataSources = []

    JobManager() {
        reset()
    }

    void parseJobs(String jobFile) {
        ((Script) Class.forName(jobFile).getDeclaredConstructor(Binding).newInstance(binding)).run()
    }

    void runJob(String name) {
        registeredJobs[name].call()
    }

    /** Closes every data source and forgets the jobs, so that the program can return. */
    void stop() {
        dataSources*.close()
        dataSources.clear()
        registeredJobs.clear()
        reset()
    }

    def jobs(Closure definitions) {
        definitions.call()
    }

    void job(String name, Closure job) {
        registeredJobs[name] = job
    }

    void runJobs(String... names) {
        names.each { runJob(it) }
    }

    /** Reads name.properties from the classpath; a dotted key becomes a nested object. */
    void loadProperties(String... names) {
        names.each { name ->
            def properties = new Properties()
            getClass().getResourceAsStream("/${name}.properties").withStream { properties.load(it) }
            new ConfigSlurper().parse(properties).each { key, value -> binding.setVariable(key, value) }
        }
    }

    DataSource dataSource(Map settings) {
        def pool = new ComboPooledDataSource(settings)
        dataSources << pool
        pool
    }

    /** Sends one message to the endpoint. */
    void runRoute(String uri) {
        withContext { CamelContext context -> context.createProducerTemplate().sendBody(uri, null) }
    }

    void runRoute(Closure routes) {
        runRoute([:], routes)
    }

    /** Runs the routes that the closure builds and returns once their work is done. */
    void runRoute(Map options, Closure routes) {
        withContext { CamelContext context ->
            context.addRoutes(new RouteBuilder() {
                void configure() {
                    routes.delegate = this
                    routes.resolveStrategy = Closure.DELEGATE_FIRST
                    routes.call()
                }
            })
            sleep(options.initialDelayBeforeCompletionCheck ?: DEFAULT_DELAY)
            long idleSince = System.currentTimeMillis()
            while (System.currentTimeMillis() - idleSince < QUIET_PERIOD) {
                sleep(100)
                if (!idle(context)) {
                    idleSince = System.currentTimeMillis()
                }
            }
        }
    }

    private void withContext(Closure work) {
        def context = new DefaultCamelContext()
        services.each { name, service -> context.registry.bind(name, service) }
        context.addComponent("sqlplus", new SqlPlusComponent())
        context.addComponent("liquibase", new LiquibaseComponent())
        // Camel hands only exceptions to the error handler: a failed assert of a process step is
        // handed on as the cause of one, with its message, so that onException(AssertionError) gets it.
        context.camelContextExtension.addInterceptStrategy({ camelContext, definition, target, next ->
            !(definition instanceof ProcessDefinition) ? target : AsyncProcessorConverterHelper.convert({ exchange ->
                try {
                    target.process(exchange)
                } catch (AssertionError failure) {
                    exchange.exception = new RuntimeCamelException(failure.message, failure)
                }
            } as Processor)
        } as InterceptStrategy)
        context.start()
        try {
            work(context)
        } finally {
            context.stop()
        }
    }

    private static boolean idle(CamelContext context) {
        context.inflightRepository.size() == 0 &&
                context.endpoints.findAll { it instanceof SedaEndpoint }.every { it.queue.isEmpty() }
    }

    private void reset() {
        services = [:]
        // every service is also read as a plain variable
        binding = new Binding() {
            Object getVariable(String name) {
                !super.hasVariable(name) && services.containsKey(name) ? services[name] : super.getVariable(name)
            }
        }
        binding.setVariable("services", services)
        binding.setVariable("log", LoggerFactory.getLogger("metridoc.job"))
        ["jobs", "job", "runJobs", "loadProperties", "dataSource", "runRoute"].each {
            binding.setVariable(it, this.&"$it")
        }
    }
}
