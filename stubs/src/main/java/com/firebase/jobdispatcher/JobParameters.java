// Stand-in for the job scheduling library's job parameters (the real library is not to be had
// here): what a job service is started and stopped with. The job itself is passed.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
