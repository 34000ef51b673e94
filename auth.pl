#!/usr/bin/perl
# auth.pl <user>, the password on its input: prints OK when the password matches the account's hash, ROOT for uid 0, else FAIL.
# Runs as root, for getpwnam to give the shadow hash.
use strict;

my ($user) = @ARGV;
my $password = do { local $/; <STDIN> };
my ($name, $hash, $uid) = getpwnam($user);
if (!defined $uid) {
	print "FAIL";
} elsif ($uid == 0) {
	print "ROOT";
} elsif (crypt($password, $hash) eq $hash) {
	print "OK";
} else {
	print "FAIL";
}
