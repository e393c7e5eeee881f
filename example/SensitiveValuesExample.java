/*
 * Command-line tool that builds a provider from the configuration file named in args[0], resolving
 * relative paths against the current directory, and runs the one command in args[1]. Warnings go
 * to standard error; keys and values go to standard output.
 */
import java.io.File;

import com.taldezo.iam.sensitivevalues.application.service.FileLocationResolver;
import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesHelper;

/**
 * Runs one command on the provider that a configuration file names:
 * {@code CONFIG list | get KEY | set KEY VALUE | delete KEY}.
 */
public class SensitiveValuesExample {

    public static void main(String[] args) throws Exception {
        // A configuration path and a command are the least any command needs.
        if (args.length < 2) {
            System.err.println("usage: CONFIG list | get KEY | set KEY VALUE | delete KEY");
            System.exit(2);
        }
        var provider = SensitiveValuesHelper.getProvider(FileLocationResolver.forCurrentDirectory(),
                new File(args[0]), warning -> System.err.println(warning));
        switch (args[1]) {
            case "list" -> provider.getAllDefinedKeys().forEach(System.out::println);
            // An unset key prints a message instead of failing.
            case "get" -> System.out.println(provider.getSensitiveValue(args[2]).orElse(args[2] + " is not set"));
            case "set" -> provider.setSensitiveValue(args[2], args[3]);
            case "delete" -> provider.deleteSensitiveValue(args[2]);
            default -> throw new IllegalArgumentException("unknown command " + args[1]);
        }
    }
}
