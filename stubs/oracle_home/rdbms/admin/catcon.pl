# Stand-in for the database host's catcon.pl: not the real utility. It takes the options that
# PreupgradeDriver.execCatCon passes: -u <user>, -l <log directory>, -c <containers>,
# -n <number>, -e, -g, -b <log base>, -f, then either -- and --x<statement>, or a script followed
# by --p<argument> values. With -u it reads the user's password from stdin. For each container
# it runs the stand-in sqlplus of this home with CONNECT, ALTER SESSION SET CONTAINER and then
# the statement or @script arguments, and writes all that sqlplus printed into
# <log directory>/<log base>0.log. It exits non-zero only when it could not run sqlplus.
use strict;
use warnings;
use File::Basename qw(dirname);
use File::Spec;
use IPC::Open2 qw(open2);

my ($user, $logDir, $containers, $logBase) = ('', '.', '', 'catcon');
my ($script, @statements, @arguments);
while (@ARGV) {
    my $option = shift @ARGV;
    if    ($option eq '-u') { $user = shift @ARGV; }
    elsif ($option eq '-l') { $logDir = shift @ARGV; }
    elsif ($option eq '-c') { $containers = shift @ARGV; }
    elsif ($option eq '-b') { $logBase = shift @ARGV; }
    elsif ($option eq '-n') { shift @ARGV; }
    elsif ($option =~ /^--x(.*)$/s) { push @statements, $1; }
    elsif ($option =~ /^--p(.*)$/s) { push @arguments, $1; }
    elsif ($option =~ /^-/) { }    # -e, -g, -f and -- take no value
    else { $script = $option; }
}

# The program puts quote characters around the container list.
$containers =~ s/['"]//g;
my @containers = split ' ', $containers;
@containers = ('') unless @containers;

my $home = dirname(dirname(dirname(File::Spec->rel2abs(__FILE__))));
my $sqlplus = File::Spec->catfile($home, 'bin', 'sqlplus');
if ($user ne '') {
    chomp(my $password = <STDIN> // '');
    $user .= "/$password";
}
my $logon = ($user eq '' ? '/' : $user) . ' as sysdba';
my $work = defined $script ? join(' ', '@' . $script, @arguments) : join("\n", @statements);

my $logFile = File::Spec->catfile($logDir, $logBase . '0.log');
open(my $log, '>', $logFile) or die "catcon: cannot write $logFile: $!\n";
my $status = 0;
for my $container (@containers) {
    print $log "Container: $container\n" if $container ne '';
    my $input = "CONNECT $logon\n" . ($container ne '' ? "ALTER SESSION SET CONTAINER = \"$container\";\n" : '') . "$work\n";
    my ($out, $in);
    my $pid = eval { open2($out, $in, $sqlplus, '-l', '-s', '/nolog') };
    if (!$pid) {
        print $log "catcon: cannot run $sqlplus: $@";
        $status = 1;
        last;
    }
    print $in $input;
    close $in;
    print $log $_ while <$out>;
    waitpid($pid, 0);
}
close $log;
exit $status;
