/*
 * Starts the program: sets up jareccore's globals, then runs its start-up with the command-line
 * arguments.
 */
package ro.lanbelio.jarecmini;


public class main {
public static void main(String[] args) throws Exception{
jareccore._process_globals();
jareccore._initializeapp(args);
}
}
